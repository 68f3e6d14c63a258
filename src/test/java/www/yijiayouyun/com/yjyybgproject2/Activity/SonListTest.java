/*
 * Tests the invited-users screen, which loads pages of sub-users and a reward total from one
 * endpoint and refreshes or pages through a pull-to-refresh SpringView. Each test serves a reply,
 * builds the activity and waits for the first request. Later replies are swapped in with
 * server.put before calling callFresh or callLoadmore. Counting requests tells each wait when the
 * next load has gone out, and settle lets the reply reach the views before they are read.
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
import com.facebook.drawee.view.SimpleDraweeView;
import com.liaoinstan.springview.widget.SpringView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import www.yijiayouyun.com.yjyybgproject2.AppTestSupport;
import www.yijiayouyun.com.yjyybgproject2.R;

/** Sub-users: the paged list of invited users with their rewards. */
public class SonListTest extends AppTestSupport {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void listsSubUsersWithCountRewardAndPictures() {
        signIn("5", "[]", false);
        serve("""
                {"/v1/user/son/list": {"code": 200, "msg": "ok", "count": 2, "data": {"done_task_reward_from_son": 350,
                  "list": [{"wx_nick_name": "Ann", "code": "S1", "head_img_url": "http://img.example/1.png",
                            "total_reward_to_parent": 120, "create_time": 1600000000},
                           {"wx_nick_name": "", "code": "S2", "head_img_url": "http://img.example/2.png",
                            "total_reward_to_parent": 0, "create_time": 1600000000}]}}}""");
        SonListActivity activity = Robolectric.buildActivity(SonListActivity.class).setup().get();
        assertEquals(1, JSON.parseObject(awaitRequest("/v1/user/son/list").body).getIntValue("page"));
        View root = activity.getWindow().getDecorView();
        // The header count is the reply's count field, and a done_task_reward_from_son of 350
        // shows as 3.50.
        assertEquals("2", text(root, R.id.tv_son_count));
        assertEquals("3.50", text(root, R.id.tv_son_reward));
        ListView list = activity.findViewById(R.id.son_listview);
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Ann", text(first, R.id.tv_son_name));
        // total_reward_to_parent is in hundredths and shown with a plus sign: 120 shows as +1.20.
        assertEquals("+1.20", text(first, R.id.tv_cash));
        assertTrue(first.findViewById(R.id.iv_son_head_pic) instanceof SimpleDraweeView);
        // The second user has an empty nickname, so the row shows the code S2 instead.
        assertEquals("S2", text(list.getAdapter().getView(1, null, list), R.id.tv_son_name));
        assertEquals(View.GONE, activity.findViewById(R.id.none_view).getVisibility());

        // A short page ends paging; a refresh asks page 1 again.
        SpringView spring = activity.findViewById(R.id.springView);
        // The first page held only 2 rows, so load-more sends no request and the count stays at 1.
        spring.callLoadmore();
        settle();
        assertEquals(1, requests("/v1/user/son/list").size());
        spring.callFresh();
        waitFor(() -> requests("/v1/user/son/list").size() == 2);
        // The refresh is the second request and starts again from page 1.
        assertEquals(1, JSON.parseObject(requests("/v1/user/son/list").get(1).body).getIntValue("page"));

        activity.findViewById(R.id.go_invent_btn).performClick();
        assertEquals(InventActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyListShowsEmptyViewAndErrorsToast() {
        signIn("5", "[]", false);
        serve("{\"/v1/user/son/list\": {\"code\": 200, \"msg\": \"ok\", \"count\": 0, \"data\": {\"list\": []}}}");
        SonListActivity activity = Robolectric.buildActivity(SonListActivity.class).setup().get();
        awaitRequest("/v1/user/son/list");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.none_view).getVisibility());
        // Without done_task_reward_from_son, the total shows as 0.00.
        assertEquals("0.00", text(activity.getWindow().getDecorView(), R.id.tv_son_reward));

        // A code other than 200 turns the reply's msg into a toast.
        server.put("/v1/user/son/list", "{\"code\": 403, \"msg\": \"无权查看\"}");
        ((SpringView) activity.findViewById(R.id.springView)).callFresh();
        waitFor(() -> "无权查看".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void refreshAndLoadMoreKeepRowsAndEmptyViewRight() {
        signIn("5", "[]", false);
        String path = "/v1/user/son/list";
        String empty = "{\"code\": 200, \"count\": 0, \"data\": {\"list\": []}}";
        serve("{\"" + path + "\": " + empty + "}");
        SonListActivity activity = Robolectric.buildActivity(SonListActivity.class).setup().get();
        awaitRequest(path);
        View none = activity.findViewById(R.id.none_view);
        ListView list = activity.findViewById(R.id.son_listview);
        // Twenty rows without an avatar replace the empty view.
        JSONArray sons = new JSONArray();
        // These rows carry only a code, so each name falls back to the code, as S0 shows.
        for (int i = 0; i < 20; i++) {
            sons.add(JSON.parseObject("{\"code\": \"S" + i + "\"}"));
        }
        server.put(path, "{\"code\": 200, \"count\": 20, \"data\": {\"list\": " + sons + "}}");
        SpringView spring = activity.findViewById(R.id.springView);
        spring.callFresh();
        // The refresh is the second request; the first was the initial empty load.
        waitFor(() -> requests(path).size() == 2);
        settle();
        assertEquals(View.GONE, none.getVisibility());
        assertEquals("S0", text(list.getAdapter().getView(0, null, list), R.id.tv_son_name));

        // A load-more failed on the network, then by a code, asks page 2 each time; an empty page 2 keeps the rows.
        System.setProperty("app.server", "http://127.0.0.1:1");
        // Because app.server points at an unreachable port, this load-more fails before it reaches
        // the stub and records no request. The later tries reach the stub again after useAsServer.
        spring.callLoadmore();
        settle();
        server.useAsServer();
        server.put(path, "{\"code\": 500, \"msg\": \"系统维护\"}");
        spring.callLoadmore();
        waitFor(() -> "系统维护".equals(ShadowToast.getTextOfLatestToast()));
        server.put(path, empty);
        spring.callLoadmore();
        waitFor(() -> requests(path).size() == 4);
        settle();
        // Requests 2 and 3 both ask for page 2: neither the network failure, nor the 500 reply,
        // nor the empty page advanced the page number.
        assertEquals(2, JSON.parseObject(requests(path).get(2).body).getIntValue("page"));
        assertEquals(2, JSON.parseObject(requests(path).get(3).body).getIntValue("page"));
        assertEquals(View.GONE, none.getVisibility());
        // An empty later page neither clears the 20 rows nor shows the empty view.
        assertEquals(20, list.getAdapter().getCount());

        // An empty refresh clears the rows.
        spring.callFresh();
        waitFor(() -> requests(path).size() == 5);
        settle();
        // A refresh replaces the rows, so an empty first page clears the list and shows none_view.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, none.getVisibility());
    }
}
