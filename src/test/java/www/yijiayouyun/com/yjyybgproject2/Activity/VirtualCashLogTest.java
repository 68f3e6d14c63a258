/*
 * Checks the two virtual cash log screens. VirtualCashLogActivity shows a balance saved on the
 * device and builds its log rows itself, 20 per page, without ever calling the cash log path.
 * VirtualSpeedCashLogActivity fetches its balance and log pages from the bigban paths. It shows
 * amounts in hundredths with a sign. A page that failed offline is requested again with the same
 * page number. A server refusal is shown as a toast.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.liaoinstan.springview.widget.SpringView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import www.yijiayouyun.com.yjyybgproject2.AppTestSupport;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.SPUtil;

/** The virtual cash logs: generated rows for the virtual display, and the bigban account's log. */
public class VirtualCashLogTest extends AppTestSupport {

    /**
     * Reads the text of a TextView found under root by id; fails if the id is missing or not a
     * TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void generatedRowsPageAndShowTheSavedCash() {
        signIn("1", "[]", true);
        // The saved value is what the screen must show, even though the user info answer carries a
        // cash of 1.
        SPUtil.putString("user_cash", "66.00", RuntimeEnvironment.getApplication());
        serve("{\"/v1/user/info\": {\"user\": {}, \"cash\": 1}}");
        VirtualCashLogActivity activity = Robolectric.buildActivity(VirtualCashLogActivity.class).setup().get();
        awaitRequest("/v1/user/info");
        assertEquals("66.00", text(activity.getWindow().getDecorView(), R.id.tv_can_cash));
        ListView list = activity.findViewById(R.id.cashlog_listview);
        // Rows are generated on the device: 20 at first, 40 after one load-more.
        assertEquals(20, list.getAdapter().getCount());
        SpringView spring = activity.findViewById(R.id.springView);
        spring.callLoadmore();
        assertEquals(40, list.getAdapter().getCount());
        int previous = Integer.MAX_VALUE;
        for (int i = 0; i < 40; i++) {
            JSONObject item = (JSONObject) list.getAdapter().getItem(i);
            // Every generated row must have a remark of one of the accepted forms, and rows must
            // run newest first; previous starts at the largest int so the first row always passes.
            assertTrue(item.getString("remark").endsWith("收益") || item.getString("remark").equals("成员成为高级代理"));
            assertTrue(item.getIntValue("create_time") <= previous);
            previous = item.getIntValue("create_time");
        }
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(text(row, R.id.tv_cash).startsWith("+"));
        spring.callFresh();
        // A refresh drops back to a single generated page of 20, and no request ever went to the
        // cash log path.
        assertEquals(20, list.getAdapter().getCount());
        assertTrue(requests("/v1/user/cash/log/list").isEmpty());

        activity.findViewById(R.id.tixian_btn).performClick();
        assertEquals(DrawCashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bigbanLogShowsCashPagesAndRefusesWithdraw() {
        // A user with roles [2] and no admin flag, who uses the bigban screen.
        signIn("5", "[2]", false);
        JSONArray log = new JSONArray();
        log.add(JSON.parseObject("{\"remark\":\"成员完成任务收益\",\"cash\":250,\"create_time\":1600000000}"));
        // The stub answers every page with these 21 rows: one credit of 250 and twenty debits of
        // -1.
        for (int i = 0; i < 20; i++) {
            log.add(JSON.parseObject("{\"remark\":\"r\",\"cash\":-1,\"create_time\":1600000000}"));
        }
        JSONObject data = new JSONObject();
        data.put("/v1/user/bigban/log/list", log);
        data.put("/v1/user/bigban/get", JSON.parseObject("{\"user\":{},\"cash\":99900}"));
        serve(data.toJSONString());
        VirtualSpeedCashLogActivity activity = Robolectric.buildActivity(VirtualSpeedCashLogActivity.class).setup().get();
        assertTrue(awaitRequest("/v1/user/bigban/get").auth.startsWith("Bearer "));
        awaitRequest("/v1/user/bigban/log/list");
        // Cash is counted in hundredths: 99900 shows as 999.00, 250 as +2.50, and -1 as -0.01.
        assertEquals("999.00", text(activity.getWindow().getDecorView(), R.id.tv_can_cash));
        ListView list = activity.findViewById(R.id.cashlog_listview);
        assertEquals(20, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("成员完成任务收益", text(row, R.id.tv_cash_name));
        assertEquals("+2.50", text(row, R.id.tv_cash));
        assertEquals("-0.01", text(list.getAdapter().getView(1, null, list), R.id.tv_cash));

        SpringView spring = activity.findViewById(R.id.springView);
        // The offline load-more goes to a closed port and never reaches the stub, so the stub's
        // count of requests stays at one.
        offline(spring::callLoadmore, () -> activity.findViewById(R.id.loading_view).getVisibility() == View.GONE);
        spring.callLoadmore();
        // The retry is the second request the stub sees, and it still asks for page 2, so the
        // failed load did not advance the page.
        waitFor(() -> requests("/v1/user/bigban/log/list").size() == 2);
        settle();
        assertEquals(2, JSON.parseObject(requests("/v1/user/bigban/log/list").get(1).body).getIntValue("page"));
        assertEquals(21, list.getAdapter().getCount());
        // A third load-more sends no request.
        spring.callLoadmore();
        settle();
        assertEquals(2, requests("/v1/user/bigban/log/list").size());

        activity.findViewById(R.id.tixian_btn).performClick();
        // Withdrawal is refused here with a toast, and no screen opens.
        assertEquals("今日提现次数已达上限", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // Replaces the list path's answer with a code 500 refusal, whose message must show when
        // the list is refreshed.
        server.put("/v1/user/bigban/log/list", "{\"code\": 500, \"msg\": \"暂无权限\"}");
        spring.callFresh();
        waitFor(() -> "暂无权限".equals(ShadowToast.getTextOfLatestToast()));
    }
}
