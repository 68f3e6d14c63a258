/*
 * Drives the order list's unpaid tab through its paging against the stubbed backend. open() builds
 * OrderListActivity, waits until three list requests have gone out, and picks the fragment whose
 * arguments carry status 1. Every later helper reads that fragment's views. unpaidPages() keeps
 * only request bodies with status 1, so requests from the other tabs never count. pull() compares
 * that list's length before and after a pull to tell whether a request went out and which page it
 * asked for.
 */
package www.yijiayouyun.com.yjyybgproject2.Fragment;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.liaoinstan.springview.widget.SpringView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

import www.yijiayouyun.com.yjyybgproject2.Activity.OrderListActivity;
import www.yijiayouyun.com.yjyybgproject2.AppTestSupport;
import www.yijiayouyun.com.yjyybgproject2.R;

/** An order page's paging: more pages, a short last page, refresh, an empty list, a page without data, a refusal. */
public class OrderFragmentTest extends AppTestSupport {
    /**
     * Set by open(). rows(), emptyView() and pull() all read their views from this fragment, so
     * open() must run before any of them.
     */
    private Fragment unpaid;

    @Before
    public void user() {
        signIn("7", "[1]", false);
    }

    private static String orders(int count) {
        StringBuilder list = new StringBuilder("[");
        for (int i = 1; i <= count; i++) {
            list.append(i > 1 ? "," : "").append("{\"id\":").append(i).append(",\"sn\":\"S").append(i)
                    .append("\",\"status\":1,\"type\":1,\"create_time\":1,\"config\":{},\"matter\":{\"config\":{}},\"task_list\":[]}");
        }
        return list.append("]").toString();
    }

    private void open() {
        OrderListActivity activity = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        // The fragment is looked up only after all three list requests were sent and settled, so
        // its views already hold the first answer.
        waitFor(() -> requests("/v1/trade/list").size() == 3);
        settle();
        unpaid = activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getArguments().getInt("status") == 1).findFirst().get();
    }

    private List<Integer> unpaidPages() {
        return requests("/v1/trade/list").stream().map(r -> JSON.parseObject(r.body))
                .filter(b -> b.getIntValue("status") == 1).map(b -> b.getIntValue("page")).collect(Collectors.toList());
    }

    /** Pulls (down when refresh, else up) and waits for the answer when a request is expected. */
    private void pull(boolean refresh, Integer expectedPage) {
        // Counted before the pull, so a new request appears at index before, and a pull that sends
        // nothing leaves the count unchanged.
        int before = unpaidPages().size();
        SpringView spring = unpaid.getView().findViewById(R.id.springView);
        if (refresh) {
            spring.callFresh();
        } else {
            spring.callLoadmore();
        }
        // With null nothing is awaited or asserted, which suits a pull that must send no request
        // or one whose request fails.
        if (expectedPage != null) {
            waitFor(() -> unpaidPages().size() == before + 1);
            assertEquals(expectedPage, unpaidPages().get(before));
        }
        settle();
    }

    private int rows() {
        return ((ListView) unpaid.getView().findViewById(R.id.order_listview)).getAdapter().getCount();
    }

    private int emptyView() {
        return unpaid.getView().findViewById(R.id.none_view).getVisibility();
    }

    @Test
    public void pagesUntilAShortPageAndRefreshStartsOver() {
        serve("{\"/v1/trade/list\":" + orders(12) + "}");
        open();
        // With 12 orders served, the first page fills 10 rows.
        assertEquals(10, rows());
        // This load-more runs while offline and waits only for the loading view to hide. The next
        // online pull still asks for page 2, so a failed page must not advance the page counter.
        offline(() -> pull(false, null), () -> unpaid.getView().findViewById(R.id.loading_view).getVisibility() == View.GONE);
        pull(false, 2);
        assertEquals(12, rows());
        // Page 2 held only 2 orders, fewer than 10, so a further load-more sends nothing and the
        // unpaid request count stays at 2.
        pull(false, null);
        assertEquals(2, unpaidPages().size());
        // Refresh restarts at page 1 and replaces the 12 rows with the first 10 instead of
        // appending to them.
        pull(true, 1);
        assertEquals(10, rows());
        assertEquals(View.GONE, emptyView());
    }

    @Test
    public void emptyListThenOrdersThenAPageWithoutDataThenARefusal() {
        serve("{\"/v1/trade/list\":[]}");
        open();
        assertEquals(0, rows());
        assertEquals(View.VISIBLE, emptyView());

        // Replaces the stubbed answer for this path, so the next pull receives it.
        server.put("/v1/trade/list", orders(10));
        pull(true, 1);
        assertEquals(10, rows());
        assertEquals(View.GONE, emptyView());

        // A code 200 answer that carries no data must leave the 10 rows in place rather than clear
        // them.
        server.put("/v1/trade/list", "{\"code\":200,\"msg\":\"ok\"}");
        pull(false, 2);
        assertEquals(10, rows());

        // A code 500 refusal on refresh shows its msg in a toast and also keeps the existing rows.
        server.put("/v1/trade/list", "{\"code\":500,\"msg\":\"服务繁忙\"}");
        pull(true, 1);
        assertEquals("服务繁忙", ShadowToast.getTextOfLatestToast());
        assertEquals(10, rows());
    }
}
