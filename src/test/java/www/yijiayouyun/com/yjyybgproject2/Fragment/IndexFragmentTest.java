/*
 * Checks the home tab's three lists, built from /v1/third/ad/list, /v1/task/log/list4sub and
 * /v1/task/list4sub on the stubbed backend: third-party ads, the task in progress and pushed
 * tasks. openHome waits for all three loads, row builds a row straight from a list's adapter, and
 * startedTaskId reads which task a click opened. The tests cover opening tasks, the
 * continue-or-cancel dialog shown while a task is in progress, a third-party task still counting
 * down, pull to refresh and server refusals shown as toasts.
 */
package www.yijiayouyun.com.yjyybgproject2.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.liaoinstan.springview.widget.SpringView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import www.yijiayouyun.com.yjyybgproject2.Activity.MainActivity;
import www.yijiayouyun.com.yjyybgproject2.Activity.TaskDetailActivity;
import www.yijiayouyun.com.yjyybgproject2.AppTestSupport;
import www.yijiayouyun.com.yjyybgproject2.Base.MyApplication;
import www.yijiayouyun.com.yjyybgproject2.Dialog.IndexDialog;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.SPUtil;
import www.yijiayouyun.com.yjyybgproject2.utils.StringUtils;

/** The home tab: third-party task, task in progress, pushed tasks, switching task and its errors. */
public class IndexFragmentTest extends AppTestSupport {

    /**
     * A route fragment rather than a whole object, spliced between braces with other routes.
     * Rewards are in cents, and the flags in each task_config pick the detail text.
     */
    private static final String PUSHED = """
            "/v1/task/list4sub": [
              {"task_id": 11, "task_name": "点赞视频A", "reward": 150, "task_config": {"need_view": true, "need_like": true}},
              {"task_id": 12, "task_name": "关注视频B", "reward": 200, "task_config": {"need_focus": true}},
              {"task_id": 13, "task_name": "评论视频C", "reward": 100, "task_config": {"need_comment": true}}]
            """;

    private View home;

    @Before
    public void signedIn() {
        signIn("7", "[1]", false);
        // the home dialog was shown today, so none opens over the feed
        SPUtil.putString("home_dialog_timestamp", String.valueOf(System.currentTimeMillis() / 1000), RuntimeEnvironment.getApplication());
        // The list is reached statically through MyApplication, so it is cleared to make the size
        // check count only this test's tasks.
        MyApplication.getTaskList().clear();
    }

    /**
     * Waits for the three requests the tab makes on start, then clears started activities so
     * startedTaskId sees only what a later click starts.
     */
    private void openHome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        home = main.getSupportFragmentManager().findFragmentByTag("bottomtabbar:0").getView();
        awaitRequest("/v1/task/list4sub");
        awaitRequest("/v1/task/log/list4sub");
        awaitRequest("/v1/third/ad/list");
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /**
     * Builds a fresh row from the adapter with no recycled view, so it does not depend on the list
     * having laid out that position; clicks on it still reach the adapter's listeners.
     */
    private View row(int listId, int position) {
        ListView list = home.findViewById(listId);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Consumes the next started intent, fails unless it targets TaskDetailActivity, and returns
     * its task_id extra, or 0 when absent.
     */
    private static int startedTaskId() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TaskDetailActivity.class.getName(), started.getComponent().getClassName());
        return started.getIntExtra("task_id", 0);
    }

    @Test
    public void feedShowsThirdPartyAndPushedTasksAndOpensOne() throws Exception {
        serve("{" + PUSHED + """
                , "/v1/third/ad/list": [{"id": 3, "name": "看广告领红包", "reward": 50, "tip": "看完广告", "next_mode": 2}]}
                """);
        openHome();
        assertEquals(View.VISIBLE, home.findViewById(R.id.third_task_container).getVisibility());
        View third = row(R.id.index_third_listview, 0);
        assertEquals("看广告领红包", text(third, R.id.index_task_name));
        // The third-party reward is shown as the raw 50, while pushed rewards are cents: 150 shows
        // as +1.50元.
        assertEquals("50", text(third, R.id.index_task_price));
        // With no next_time in the item, tv_bixudianji shows; the waiting case in the last test
        // hides it.
        assertEquals(View.VISIBLE, third.findViewById(R.id.tv_bixudianji).getVisibility());
        // No in-progress log is served, so the doing container stays hidden.
        assertEquals(View.GONE, home.findViewById(R.id.doing_task_container).getVisibility());
        ListView pushed = home.findViewById(R.id.index_listview);
        // getChildCount counts laid-out rows, so this waits for layout and not only for the
        // adapter.
        waitFor(() -> pushed.getChildCount() == 3);
        View first = row(R.id.index_listview, 0);
        assertEquals("点赞视频A", text(first, R.id.index_task_name));
        assertEquals("+1.50元", text(first, R.id.index_task_price));
        // need_view plus need_like gives 完播 + 点赞, and need_focus alone gives 关注, each followed by
        // （带截图）.
        assertEquals("完播 + 点赞（带截图）", text(first, R.id.index_task_detail_name));
        assertEquals("关注（带截图）", text(row(R.id.index_listview, 1), R.id.index_task_detail_name));
        assertEquals(View.VISIBLE, home.findViewById(R.id.share_container).getVisibility());
        assertEquals(3, MyApplication.getTaskList().size());

        // With nothing in progress, a pushed task opens its detail screen straight away.
        row(R.id.index_listview, 1).findViewById(R.id.task_jump_btn).performClick();
        assertEquals(12, startedTaskId());

        third.findViewById(R.id.task_jump_btn).performClick();
        // A third-party task first calls the risk endpoint, using the bearer token.
        assertEquals("Bearer " + StringUtils.getToken(false), awaitRequest("/v1/user/risk/ctrl/estimate").auth);
    }

    @Test
    public void taskInProgressOffersCancelOrContinue() throws Exception {
        // 90 is the log entry's id and 20 the task's: cancelling sends the log id, continuing
        // opens the task id.
        serve("{" + PUSHED + """
                , "/v1/task/log/list4sub": [{"id": 90, "task_id": 20, "reward": 200,
                    "task": {"id": 20, "name": "进行中的视频", "config": {"need_view": true}}}]}
                """);
        openHome();
        assertEquals(View.VISIBLE, home.findViewById(R.id.doing_task_container).getVisibility());
        View doing = row(R.id.index_doing_listview, 0);
        assertEquals("进行中的视频", text(doing, R.id.index_task_name));
        assertEquals("+2.00元", text(doing, R.id.index_task_price));
        assertEquals("完播（带截图）", text(doing, R.id.index_task_detail_name));
        doing.findViewById(R.id.task_jump_btn).performClick();
        assertEquals(20, startedTaskId());

        View pushed = row(R.id.index_listview, 0);
        // While a task is in progress, a pushed task brings up IndexDialog rather than its detail
        // screen.
        pushed.findViewById(R.id.task_jump_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof IndexDialog);
        // right_btn continues: the dialog closes and the in-progress task 20 opens.
        dialog.findViewById(R.id.right_btn).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(20, startedTaskId());

        pushed.findViewById(R.id.task_jump_btn).performClick();
        // left_btn cancels log 90 and then opens the pushed task 11.
        ShadowDialog.getLatestDialog().findViewById(R.id.left_btn).performClick();
        assertEquals(90, new JSONObject(awaitRequest("/v1/task/log/cancel").body).getInt("id"));
        assertEquals(11, startedTaskId());

        // When the cancel is refused, its msg is toasted and no task opens; the wait is for 2
        // requests because the first cancel is already recorded.
        server.put("/v1/task/log/cancel", "{\"code\": 400, \"msg\": \"任务已提交\"}");
        pushed.findViewById(R.id.task_jump_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.left_btn).performClick();
        waitFor(() -> requests("/v1/task/log/cancel").size() == 2);
        settle();
        assertEquals("任务已提交", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void waitingThirdPartyTaskRiskRefusalEmptyListAndPull() {
        // next_time is ten minutes ahead, in seconds, so the third-party task is still waiting.
        long later = System.currentTimeMillis() / 1000 + 600;
        // No list4sub route is served, which leaves the pushed list empty.
        serve("""
                {"/v1/third/ad/list": [{"id": 3, "name": "看广告", "reward": 50, "tip": "看完", "next_time": %d}],
                 "/v1/user/risk/ctrl/estimate": {"code": 403, "msg": "操作太频繁"}}
                """.formatted(later));
        openHome();
        View third = row(R.id.index_third_listview, 0);
        assertEquals(View.VISIBLE, third.findViewById(R.id.count_time_container).getVisibility());
        assertEquals(View.GONE, third.findViewById(R.id.task_jump_btn).getVisibility());
        assertEquals(View.GONE, third.findViewById(R.id.tv_bixudianji).getVisibility());
        assertEquals(0, ((ListView) home.findViewById(R.id.index_listview)).getAdapter().getCount());
        // The share container shows even with no pushed tasks.
        assertEquals(View.VISIBLE, home.findViewById(R.id.share_container).getVisibility());

        // With next_time dropped, the task is ready again after a refresh.
        server.put("/v1/third/ad/list", "[{\"id\": 3, \"name\": \"看广告\", \"reward\": 50, \"tip\": \"看完\"}]");
        // Counted before the pull, so the wait below needs a new request and not the startup one.
        int before = requests("/v1/task/list4sub").size();
        ((SpringView) home.findViewById(R.id.springView)).callFresh();
        // Pulling down refreshes the token first, then reloads the task list.
        awaitRequest("/v1/user/refresh/token");
        waitFor(() -> requests("/v1/task/list4sub").size() > before);
        settle();
        // The risk endpoint's 403 msg becomes the toast.
        row(R.id.index_third_listview, 0).findViewById(R.id.task_jump_btn).performClick();
        awaitRequest("/v1/user/risk/ctrl/estimate");
        assertEquals("操作太频繁", ShadowToast.getTextOfLatestToast());
    }
}
