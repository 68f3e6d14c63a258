/*
 * Covers the notice list and notice detail screens. The list asks for pages of 20 and marks rows
 * of status 1 with a red point. It retries the same page after a failed load-more, stops asking
 * after a short page, and on refresh starts again from page 1 and replaces the rows. A row opens
 * the detail screen with the notice id. The detail screen renders the deduction reason, the task
 * title, the signed reward, the proof images and a jump link into another app.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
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

/** Messages: the paged notice list and a notice's detail with its full-screen images. */
public class MessageTest extends AppTestSupport {

    private static JSONArray notices(int count) {
        // Builds count notices with ids from 101 upward. Odd i gets status 1 and even i gets
        // status 0, so neighbouring rows differ in their red point.
        JSONArray list = new JSONArray();
        for (int i = 1; i <= count; i++) {
            list.add(JSON.parseObject("{\"id\":" + (100 + i) + ",\"name\":\"notice " + i + "\",\"create_time\":1600000000,\"status\":" + (i % 2) + "}"));
        }
        return list;
    }

    private static View row(ListView list, int position) {
        // Inflates a new row without a recycled view, so each call reflects the adapter's current
        // data.
        return list.getAdapter().getView(position, null, list);
    }

    /** Waits for the n-th request to a path, lets its answer arrive and returns its body. */
    private JSONObject nth(String path, int n) {
        waitFor(() -> requests(path).size() >= n);
        // settle is needed because seeing a request does not mean its answer has reached the list
        // yet.
        settle();
        return JSON.parseObject(requests(path).get(n - 1).body);
    }

    @Test
    public void listPagesNoticesAndRowOpensDetail() {
        signIn("5", "[]", false);
        JSONObject data = new JSONObject();
        data.put("/v1/user/notice/list", notices(21));
        serve(data.toJSONString());
        MessageListActivity activity = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        JSONObject first = JSON.parseObject(awaitRequest("/v1/user/notice/list").body);
        assertEquals(1, first.getIntValue("page"));
        assertEquals(20, first.getIntValue("limit"));
        ListView list = activity.findViewById(R.id.cashlog_listview);
        // 21 notices are served but only 20 rows are shown, matching the limit of 20.
        assertEquals(20, list.getAdapter().getCount());
        View cell = row(list, 0);
        assertEquals("notice 1", ((TextView) cell.findViewById(R.id.tv_content)).getText().toString());
        // Row 0 is notice 1 with status 1 and shows the red point; row 1 has status 0 and hides
        // it.
        assertEquals(View.VISIBLE, cell.findViewById(R.id.red_point).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.red_point).getVisibility());

        // A load-more that fails on the network asks the same page again.
        SpringView spring = activity.findViewById(R.id.springView);
        offline(spring::callLoadmore, () -> activity.findViewById(R.id.loading_view).getVisibility() == View.GONE);
        spring.callLoadmore();
        assertEquals(2, nth("/v1/user/notice/list", 2).getIntValue("page"));
        // Page 2 brings the 21st notice.
        assertEquals(21, list.getAdapter().getCount());
        spring.callLoadmore();
        settle();
        // The second page held only one notice, and the next load-more sends nothing.
        assertEquals(2, requests("/v1/user/notice/list").size());
        spring.callFresh();
        assertEquals(1, nth("/v1/user/notice/list", 3).getIntValue("page"));
        // A refresh asks for page 1 again, and the list is cut back to those 20 rows instead of
        // adding to them.
        assertEquals(20, list.getAdapter().getCount());

        row(list, 2).findViewById(R.id.container).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Row 2 is the third notice, so its id is 100 + 3 = 103, passed as the id extra.
        assertEquals(103, detail.getIntExtra("id", 0));
    }

    @Test
    public void listShowsEmptyViewOrServerMessage() {
        signIn("5", "[]", false);
        serve("{}");
        MessageListActivity empty = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        awaitRequest("/v1/user/notice/list");
        // An empty answer shows the empty view, and a refresh that returns one notice hides it
        // again.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.none_view).getVisibility());
        server.put("/v1/user/notice/list", notices(1));
        ((SpringView) empty.findViewById(R.id.springView)).callFresh();
        nth("/v1/user/notice/list", 2);
        assertEquals(View.GONE, empty.findViewById(R.id.none_view).getVisibility());

        server.put("/v1/user/notice/list", "{\"code\":500,\"msg\":\"服务繁忙\"}");
        Robolectric.buildActivity(MessageListActivity.class).setup();
        // The third screen's request is the third overall, and its error msg is toasted.
        waitFor(() -> requests("/v1/user/notice/list").size() == 3);
        waitFor(() -> "服务繁忙".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void detailShowsNoticeAndOpensImagesFullScreen() {
        signIn("5", "[]", false);
        serve("""
                {"/v1/user/notice/detail": {"user_notice": {"content": "截图不符"}, "reward": 150,
                  "task": {"config": {"need_view": false, "need_comment": true, "need_like": false}},
                  "task_log": {"imgs": ["/a.png", "/b.png"]},
                  "matter": {"config": {"scheme_path": "snssdk1128://aweme/detail/9"}}}}""");
        Intent intent = new Intent().putExtra("id", 103);
        MessageDetailActivity activity = Robolectric.buildActivity(MessageDetailActivity.class, intent).setup().get();
        assertEquals(103, JSON.parseObject(awaitRequest("/v1/user/notice/detail").body).getIntValue("id"));
        // The reason line puts a prefix before the notice content.
        assertEquals("扣款原因：截图不符", ((TextView) activity.findViewById(R.id.tv_reason)).getText().toString());
        // Only need_comment is true in the task config, and that choice selects this title.
        assertEquals("真人评论", ((TextView) activity.findViewById(R.id.tv_task_title)).getText().toString());
        // The reward of 150 is shown as a deduction: 150 / 100 gives 1.50, with a minus sign and
        // the currency unit.
        assertEquals("-1.50元", ((TextView) activity.findViewById(R.id.tv_reward)).getText().toString());
        ViewGroup images = activity.findViewById(R.id.image_container);
        // There is one image view per entry in imgs, and the example container gets a single child
        // for this config.
        assertEquals(2, images.getChildCount());
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.example_container)).getChildCount());

        View photo = activity.findViewById(R.id.photo_view);
        assertEquals(View.GONE, photo.getVisibility());
        images.getChildAt(1).performClick();
        // Clicking an image opens the full-screen view, and clicking that view closes it again.
        assertEquals(View.VISIBLE, photo.getVisibility());
        photo.performClick();
        assertEquals(View.GONE, photo.getVisibility());

        activity.findViewById(R.id.jump_btn).performClick();
        Intent jump = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, jump.getAction());
        // The jump opens the matter's scheme_path as a VIEW intent.
        assertEquals("snssdk1128://aweme/detail/9", jump.getDataString());
        // With no app for the link, the jump asks to install 抖音 instead of crashing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.jump_btn).performClick();
        assertEquals("请先安装抖音", ShadowToast.getTextOfLatestToast());
    }
}
