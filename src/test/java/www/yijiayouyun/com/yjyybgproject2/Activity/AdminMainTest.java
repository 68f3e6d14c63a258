/*
 * Covers AdminMainActivity, one list screen whose "type" extra picks the backend path, title and
 * row actions: 1 users, 2 agents, 3 withdrawals, 4 orders, 5 operators, 6 operator applications, 8
 * virtual users and 9 ad applications. It also covers VirtutalSpeedActivity. Every test starts
 * with admin token "adm" and signed-in user 1. Rows come from the JSON templates below, where #
 * becomes the row number. pagesAndSearches checks the paging and search contract every mode
 * shares, and the other tests drive each mode's row actions and dialogs.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.liaoinstan.springview.widget.SpringView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.backend.BackendStub;
import www.yijiayouyun.com.yjyybgproject2.AppTestSupport;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.SPUtil;
import www.yijiayouyun.com.yjyybgproject2.utils.StringUtils;

/** AdminMainActivity: each list mode's paging and search, and the actions on its rows. */
public class AdminMainTest extends AppTestSupport {
    /**
     * Every # takes the row number, so row 1 has id 1 and mobile 13800000001. parent.mobile is the
     * keyword the tv_pid click searches for.
     */
    private static final String USER = "{\"id\":#,\"mobile\":\"1380000000#\",\"wx_nick_name\":\"用户#\",\"roles\":[1],"
            + "\"dson_num\":2,\"create_time\":1600000000,\"parent\":{\"mobile\":\"13900000000\"}}";
    /**
     * code becomes the ad-application keyword and apply_count shows as "2次". is_user_fav decides
     * whether "指定" is shown, and operator.mobile is the keyword for the has_yunying search.
     */
    private static final String APPLY = "{\"id\":#,\"mobile\":\"1370000000#\",\"name\":\"申请人#\",\"roles\":[1],\"code\":\"C#\","
            + "\"type\":1,\"apply_count\":2,\"is_user_fav\":false,\"operator\":{\"mobile\":\"13600000000\"}}";
    /**
     * user_id "5#" becomes 51, 52 and so on, which is the id sent on freeze. cash 1234 is
     * displayed as 12.34.
     */
    private static final String CASH = "{\"id\":#,\"user_id\":5#,\"mobile\":\"1350000000#\",\"cash\":1234,\"status\":1}";
    /**
     * Task id "7#" becomes 71 for row 1, and need_view alone gives the "真人完播（带截图）" item. do_num 10
     * is passed as the sum extra, and done_num 3 is shown as done.
     */
    private static final String ORDER = "{\"id\":#,\"name\":\"订单#\",\"status\":2,\"run_status\":1,\"total_pay\":1500,\"sn\":\"SN#\","
            + "\"create_time\":1600000000,\"user\":{\"id\":9,\"wx_nick_name\":\"老板\"},\"config\":{\"view_num\":10,\"like_num\":0},"
            + "\"task_list\":[{\"id\":7#,\"done_num\":3,\"do_num\":10,\"config\":{\"need_view\":true,\"need_like\":false}}],"
            + "\"matter\":{\"config\":{\"scheme_path\":\"snssdk1128://aweme/detail/1\"}}}";
    /**
     * The nested user id "8#" becomes 81, 84 and so on, and is what tv_user_id shows and
     * virtual_setting passes.
     */
    private static final String VIRTUAL = "{\"id\":#,\"user\":{\"id\":8#,\"mobile\":\"1330000000#\",\"code\":\"V#\"}}";

    @Before
    public void adminSignedIn() {
        SPUtil.putString("admin_access_token", "adm", RuntimeEnvironment.getApplication());
        signIn("1", "[1]", true);
    }

    /**
     * Joins n copies of row into a JSON array, replacing every # with the 1-based index.
     * rows(USER, 2) gives ids 1 and 2.
     */
    private static String rows(String row, int n) {
        StringBuilder out = new StringBuilder("[");
        for (int i = 1; i <= n; i++) {
            out.append(i > 1 ? "," : "").append(row.replace("#", String.valueOf(i)));
        }
        return out.append("]").toString();
    }

    /**
     * The mode goes in the int extra "type", the same extra the admin menu sets.
     */
    private static AdminMainActivity open(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdminMainActivity.class).putExtra("type", type);
        return Robolectric.buildActivity(AdminMainActivity.class, intent).setup().get();
    }

    private static ListView list(AdminMainActivity activity) {
        return activity.findViewById(R.id.listview);
    }

    /**
     * Number of toasts already matched; see toast.
     */
    private int toasts;

    /** Waits for a new toast with this text. */
    private void toast(String text) {
        // Requiring a count above toasts lets the same message, such as "设置成功", be awaited again
        // later in one test.
        waitFor(() -> ShadowToast.shownToastCount() > toasts && text.equals(ShadowToast.getTextOfLatestToast()));
        toasts = ShadowToast.shownToastCount();
    }

    private static void loaded(AdminMainActivity activity, int count) {
        // Waits until the adapter holds exactly count rows, so 0 also waits out a refused load.
        waitFor(() -> list(activity).getAdapter().getCount() == count);
    }

    /**
     * Builds a fresh view for position without a recycled one, so texts and listeners reflect the
     * adapter's current data.
     */
    private static View row(AdminMainActivity activity, int position) {
        ListView list = list(activity);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static JSONObject body(BackendStub.Request request) throws Exception {
        return new JSONObject(request.body);
    }

    private BackendStub.Request nth(String path, int n) {
        // Waits for at least n requests, settles, then returns the n-th from 1.
        waitFor(() -> requests(path).size() >= n);
        settle();
        return requests(path).get(n - 1);
    }

    /** Confirms the latest alert dialog and returns the request it led to. */
    private BackendStub.Request confirm(String path) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return awaitRequest(path);
    }

    /** Opens a mode with 21 rows: page 1 (20 rows) with the admin token, page 2 (1 row), then no more; a search. */
    private AdminMainActivity pagesAndSearches(int type, String path, String row, String title) throws Exception {
        serve("{\"" + path + "\":" + rows(row, 21) + "}");
        AdminMainActivity activity = open(type);
        assertEquals(title, text(activity.getWindow().getDecorView(), R.id.tv_nav_title));
        BackendStub.Request first = awaitRequest(path);
        assertEquals("Bearer adm", first.auth);
        assertEquals(1, body(first).getInt("page"));
        assertEquals(20, body(first).getInt("limit"));
        assertFalse(body(first).has("keyword"));
        loaded(activity, 20);
        // Building row 0 runs the mode's row binding at least once.
        row(activity, 0);
        SpringView spring = activity.findViewById(R.id.springView);
        spring.callLoadmore();
        assertEquals(2, body(nth(path, 2)).getInt("page"));
        loaded(activity, 21);
        spring.callLoadmore();
        // Settling before counting makes sure a third request would have been recorded.
        settle();
        assertEquals(2, requests(path).size());
        ((EditText) activity.findViewById(R.id.ed_keyword)).setText("138");
        activity.findViewById(R.id.search_btn).performClick();
        BackendStub.Request search = nth(path, 3);
        assertEquals("138", body(search).getString("keyword"));
        assertEquals(1, body(search).getInt("page"));
        loaded(activity, 20);
        return activity;
    }

    @Test
    public void usersListPagesAndSearches() throws Exception {
        AdminMainActivity activity = pagesAndSearches(1, "/v1/user/list", USER, "用户管理");
        // User mode labels the right header text "转代理".
        assertEquals("转代理", text(activity.getWindow().getDecorView(), R.id.right_text));
        View first = row(activity, 0);
        assertEquals("用户1", text(first, R.id.tv_son_name));
        // tv_pid reopens the user list with the parent's mobile as keyword.
        first.findViewById(R.id.tv_pid).performClick();
        Intent parent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdminMainActivity.class.getName(), parent.getComponent().getClassName());
        assertEquals(1, parent.getIntExtra("type", 0));
        assertEquals("13900000000", parent.getStringExtra("keyword"));
    }

    @Test
    public void agentsListPagesAndSearches() throws Exception {
        pagesAndSearches(2, "/v1/agent/list", APPLY, "代理管理");
    }

    @Test
    public void withdrawalsListPagesAndSearches() throws Exception {
        pagesAndSearches(3, "/v1/admin/take/cash/list", CASH, "提现管理");
        // The withdrawal list's first request filters on status 1.
        assertEquals(1, body(requests("/v1/admin/take/cash/list").get(0)).getInt("status"));
    }

    @Test
    public void ordersListPagesSearchesAndFiltersByStatus() throws Exception {
        AdminMainActivity activity = pagesAndSearches(4, "/v1/trade/list", ORDER, "订单管理");
        // Order mode swaps the title section for the status section, and its first request asks
        // for status 2.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.order_section).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.title_section).getVisibility());
        assertEquals(2, body(requests("/v1/trade/list").get(0)).getInt("status"));
        ((RadioButton) activity.findViewById(R.id.rb_3)).setChecked(true);
        // Request 4, because pagesAndSearches already made three. Switching status restarts at
        // page 1.
        BackendStub.Request done = nth("/v1/trade/list", 4);
        assertEquals(3, body(done).getInt("status"));
        assertEquals(1, body(done).getInt("page"));
        ((RadioButton) activity.findViewById(R.id.rb_1)).setChecked(true);
        assertEquals(1, body(nth("/v1/trade/list", 5)).getInt("status"));
    }

    @Test
    public void operatorsListPagesAndSearches() throws Exception {
        pagesAndSearches(5, "/v1/operator/list", APPLY, "运营管理");
    }

    @Test
    public void operatorApplicationsListPagesAndSearches() throws Exception {
        pagesAndSearches(6, "/v1/operator/apply/list", APPLY, "运营申请列表");
    }

    @Test
    public void virtualListPagesAndSearches() throws Exception {
        AdminMainActivity activity = pagesAndSearches(8, "/v1/user/bigban/list", VIRTUAL, "虚拟列表");
        // Row 1's nested user id "8#" gives 81.
        assertEquals("81", text(row(activity, 0), R.id.tv_user_id));
    }

    @Test
    public void adApplicationsListPagesAndSearches() throws Exception {
        AdminMainActivity activity = pagesAndSearches(9, "/v1/ad/apply/list", APPLY, "广告申请列表");
        View first = row(activity, 0);
        // Ad applications show only "开屏申请". It opens the user list with the application's code,
        // C1, as keyword.
        assertEquals("开屏申请", text(first, R.id.tv_action));
        assertEquals(View.GONE, first.findViewById(R.id.tv_action2).getVisibility());
        first.findViewById(R.id.tv_action).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(1, next.getIntExtra("type", 0));
        assertEquals("C1", next.getStringExtra("keyword"));
    }

    @Test
    public void listRefusalToastsItsMsg() {
        // A 401 body makes the list show its msg and no rows.
        serve("{\"/v1/user/list\":{\"code\":401,\"msg\":\"登录已过期\"}}");
        AdminMainActivity activity = open(1);
        awaitRequest("/v1/user/list");
        toast("登录已过期");
        loaded(activity, 0);
    }

    @Test
    public void userActionsToAgentToOperatorActAsUserAndVirtualSettings() throws Exception {
        String userToken = jwt("1", "[1]", false, FAR_FUTURE);
        // Row 2 has roles [1,2,3], so both of its actions read as already done. The to-operator
        // call is refused with code 500.
        serve("{\"/v1/user/list\":[" + USER.replace("#", "1") + "," + USER.replace("#", "2").replace("[1]", "[1,2,3]") + "],"
                + "\"/v1/user/token/fetch\":{\"access_token\":\"" + userToken + "\",\"refresh_token\":\"r\"},"
                + "\"/v1/user/to/operator\":{\"code\":500,\"msg\":\"已是运营\"}}");
        AdminMainActivity activity = open(1);
        loaded(activity, 2);
        View first = row(activity, 0);
        first.findViewById(R.id.tv_action).performClick();
        assertEquals("确定要对该用户转代理吗?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        BackendStub.Request agent = confirm("/v1/user/to/agent");
        assertEquals("Bearer adm", agent.auth);
        assertEquals(1, body(agent).getInt("id"));
        toast("设置成功");
        // After a successful action the list reloads from page 1.
        assertEquals(1, body(nth("/v1/user/list", 2)).getInt("page"));

        first.findViewById(R.id.tv_action2).performClick();
        confirm("/v1/user/to/operator");
        // The refusal's msg is toasted as it stands.
        toast("已是运营");

        View both = row(activity, 1);
        assertEquals("已代理", text(both, R.id.tv_action));
        assertEquals("已运营", text(both, R.id.tv_action2));
        // Actions already done have no click listener.
        assertFalse(both.findViewById(R.id.tv_action).hasOnClickListeners());

        first.findViewById(R.id.virtual_setting).performClick();
        Intent virtual = shadowOf(activity).getNextStartedActivity();
        assertEquals(VirtutalSpeedActivity.class.getName(), virtual.getComponent().getClassName());
        assertEquals(1, virtual.getIntExtra("user_id", 0));

        // tv_user_id fetches that user's token with the admin token. That token becomes the stored
        // user token, and MineActivity opens.
        first.findViewById(R.id.tv_user_id).performClick();
        BackendStub.Request fetch = awaitRequest("/v1/user/token/fetch");
        assertEquals("Bearer adm", fetch.auth);
        toast("用户切换成功");
        assertEquals(userToken, StringUtils.getToken(false));
        assertEquals(MineActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void virtualSettingsSaveTheChosenUsersFiguresInFen() throws Exception {
        serve("{\"/v1/user/list\":[" + USER.replace("#", "5") + "]}");
        AdminMainActivity activity = open(1);
        loaded(activity, 1);
        row(activity, 0).findViewById(R.id.virtual_setting).performClick();
        VirtutalSpeedActivity settings = Robolectric.buildActivity(VirtutalSpeedActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("虚拟设置", text(settings.getWindow().getDecorView(), R.id.tv_nav_title));
        // Only the first four fields are filled at first, so save is refused with "请输入完整" and
        // sends nothing.
        String[] figures = {"120", "12.5", "3", "0.01", "100"};
        int[] fields = {R.id.ed_points, R.id.ed_cash, R.id.ed_today_reward, R.id.ed_today_reward_from_son, R.id.ed_total_reward};
        for (int i = 0; i < 4; i++) {
            ((EditText) settings.findViewById(fields[i])).setText(figures[i]);
        }
        settings.findViewById(R.id.save_btn).performClick();
        toast("请输入完整");
        settle();
        assertTrue(requests("/v1/user/bigban/save").isEmpty());
        ((EditText) settings.findViewById(fields[4])).setText(figures[4]);
        settings.findViewById(R.id.save_btn).performClick();
        BackendStub.Request save = awaitRequest("/v1/user/bigban/save");
        assertEquals("Bearer adm", save.auth);
        // points 120 is sent as typed, while the money fields are multiplied by 100: 12.5 → 1250,
        // 3 → 300, 0.01 → 1 and 100 → 10000. user_id 5 comes from the row's extra.
        assertEquals("{\"user_id\":5,\"points\":120,\"cash\":1250,\"today_reward\":300,\"today_reward_from_son\":1,\"total_reward\":10000}",
                body(save).toString());
        toast("设置成功");
        assertTrue(settings.isFinishing());
    }

    @Test
    public void withdrawalPayDialogAgreeRefuseAndFreeze() throws Exception {
        // Row 2 has status 2, which leaves its action without a listener.
        serve("{\"/v1/admin/take/cash/list\":[" + CASH.replace("#", "1") + "," + CASH.replace("#", "2").replace("\"status\":1", "\"status\":2") + "]}");
        AdminMainActivity activity = open(3);
        loaded(activity, 2);
        View first = row(activity, 0);
        // cash 1234 is shown divided by 100 as "12.34".
        assertEquals("12.34", text(first, R.id.tv_mobile));
        first.findViewById(R.id.tv_action).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.sure_btn).performClick();
        // Confirming with no type chosen toasts and keeps the dialog open.
        toast("请选择类型");
        assertTrue(dialog.isShowing());
        ((RadioButton) dialog.findViewById(R.id.rb_type_refuse)).setChecked(true);
        // Refuse shows the reason field and hides the password field, and a blank reason is
        // refused.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.reason_container).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.pwd_container).getVisibility());
        dialog.findViewById(R.id.sure_btn).performClick();
        toast("请输入拒绝理由");
        assertTrue(dialog.isShowing());
        settle();
        assertTrue(requests("/v1/take/cash/deal").isEmpty());
        ((EditText) dialog.findViewById(R.id.ed_reason)).setText("信息不符");
        dialog.findViewById(R.id.sure_btn).performClick();
        assertFalse(dialog.isShowing());
        BackendStub.Request refuse = awaitRequest("/v1/take/cash/deal");
        assertEquals("Bearer adm", refuse.auth);
        assertEquals(1, body(refuse).getInt("id"));
        // Refusing sends status 3 with the reason as admin_memo. Agreeing later sends status 2
        // with the password.
        assertEquals(3, body(refuse).getInt("status"));
        assertEquals("信息不符", body(refuse).getString("admin_memo"));
        toast("操作成功");

        first.findViewById(R.id.tv_action).performClick();
        Dialog agreeDialog = ShadowDialog.getLatestDialog();
        ((RadioButton) agreeDialog.findViewById(R.id.rb_type_agree)).setChecked(true);
        ((EditText) agreeDialog.findViewById(R.id.ed_pwd)).setText("888888");
        agreeDialog.findViewById(R.id.sure_btn).performClick();
        // The second deal request, since the refusal was the first.
        BackendStub.Request agree = nth("/v1/take/cash/deal", 2);
        assertEquals(2, body(agree).getInt("status"));
        assertEquals("888888", body(agree).getString("password"));

        View paid = row(activity, 1);
        assertFalse(paid.findViewById(R.id.tv_action).hasOnClickListeners());
        paid.findViewById(R.id.tv_action2).performClick();
        BackendStub.Request freeze = confirm("/v1/user/freeze");
        // Freeze sends row 2's user_id, "5#" with 2, which is 52.
        assertEquals(52, body(freeze).getInt("id"));
        toast("设置成功");
    }

    @Test
    public void orderStopThirdPartyStopAndViewScreens() throws Exception {
        // Row 2's run_status 2 turns its button into "运行", while run_status 1 shows "停止".
        serve("{\"/v1/trade/list\":[" + ORDER.replace("#", "1") + "," + ORDER.replace("#", "2").replace("\"run_status\":1", "\"run_status\":2") + "]}");
        AdminMainActivity activity = open(4);
        loaded(activity, 2);
        View first = row(activity, 0);
        assertEquals("待完成", text(first, R.id.tv_status));
        assertEquals("停止", text(first, R.id.tv_order_stop_btn));
        assertEquals("运行", text(row(activity, 1), R.id.tv_order_stop_btn));
        View item = ((LinearLayout) first.findViewById(R.id.order_item_container)).getChildAt(0);
        assertEquals("真人完播（带截图）", text(item, R.id.tv_item_title));
        assertEquals("已完成：3", text(item, R.id.tv_done_num));

        item.findViewById(R.id.tv_look_btn).performClick();
        Intent task = shadowOf(activity).getNextStartedActivity();
        // The look button passes the task id 71 and do_num 10 as sum.
        assertEquals(71, task.getIntExtra("task_id", 0));
        assertEquals(10, task.getIntExtra("sum", 0));
        first.findViewById(R.id.tv_order_look_btn).performClick();
        Intent order = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), order.getComponent().getClassName());
        assertEquals(1, order.getIntExtra("order_id", 0));
        // Order detail gets the order id and is_admin 1.
        assertEquals(1, order.getIntExtra("is_admin", 0));

        first.findViewById(R.id.tv_order_stop_btn).performClick();
        BackendStub.Request stop = confirm("/v1/trade/run/status/toggle");
        assertEquals("Bearer adm", stop.auth);
        assertEquals(1, body(stop).getInt("id"));
        toast("设置成功");
        // The list reloads after the toggle succeeds.
        nth("/v1/trade/list", 2);

        TextView third = activity.findViewById(R.id.tv_nav_right);
        assertEquals("停止第三方广告", third.getText().toString());
        third.performClick();
        assertEquals("确定停止第三方广告吗?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The header's third-party toggle sends id 1.
        BackendStub.Request thirdParty = confirm("/v1/thirdad/status/toggle");
        assertEquals(1, body(thirdParty).getInt("id"));
        toast("设置成功");
    }

    @Test
    public void orderItemRowsOpenTheTaskOfTheirOwnKind() {
        // One order with two tasks: 6101 needs views, and a second, 6102, needs likes only.
        // like_num is raised to 5.
        serve("{\"/v1/trade/list\":[" + ORDER.replace("#", "1").replace("\"like_num\":0", "\"like_num\":5")
                .replace("\"id\":71,", "\"id\":6101,").replace("}}]", "}},{\"id\":6102,\"config\":{\"need_view\":false,\"need_like\":true}}]") + "]}");
        AdminMainActivity activity = open(4);
        loaded(activity, 1);
        LinearLayout items = row(activity, 0).findViewById(R.id.order_item_container);
        assertEquals(2, items.getChildCount());
        for (int i = 0; i < 2; i++) {
            View item = items.getChildAt(i);
            item.findViewById(R.id.tv_look_btn).performClick();
            Intent task = shadowOf(activity).getNextStartedActivity();
            assertEquals(text(item, R.id.tv_item_title), task.getStringExtra("title"));
            // Each item's title extra equals its row title, and the task id matches the kind, so
            // the two rows do not share a handler.
            assertEquals(text(item, R.id.tv_item_title).startsWith("真人完播") ? 6101 : 6102, task.getIntExtra("task_id", 0));
        }
    }

    @Test
    public void operatorDeleteApplicationFavouriteAndVirtualDelete() throws Exception {
        serve("{\"/v1/operator/list\":[" + APPLY.replace("#", "1") + "],"
                + "\"/v1/operator/apply/list\":[" + APPLY.replace("#", "2") + "," + APPLY.replace("#", "3")
                .replace("\"is_user_fav\":false", "\"is_user_fav\":true").replace(",\"operator\":{\"mobile\":\"13600000000\"}", "") + "],"
                + "\"/v1/user/bigban/list\":[" + VIRTUAL.replace("#", "4") + "]}");
        AdminMainActivity operators = open(5);
        loaded(operators, 1);
        View operator = row(operators, 0);
        // Operator rows hide tv_action, and tv_action2 deletes the operator by id.
        assertEquals(View.GONE, operator.findViewById(R.id.tv_action).getVisibility());
        operator.findViewById(R.id.tv_action2).performClick();
        BackendStub.Request del = confirm("/v1/operator/del");
        assertEquals("Bearer adm", del.auth);
        assertEquals(1, body(del).getInt("id"));
        toast("设置成功");

        AdminMainActivity applications = open(6);
        loaded(applications, 2);
        View apply = row(applications, 0);
        // Shows the id followed by apply_count, so row 2 reads "2     2次".
        assertEquals("2     2次", text(apply, R.id.tv_user_id));
        // has_yunying shows for a row with an operator.
        assertEquals(View.VISIBLE, apply.findViewById(R.id.has_yunying).getVisibility());
        assertEquals("指定", text(apply, R.id.tv_action));
        apply.findViewById(R.id.tv_action).performClick();
        // "指定" sends two favourite toggles for id 2 with the user token. Their types sum to 3,
        // meaning 1 and 2 in either order.
        waitFor(() -> requests("/v1/user/fav/toggle").size() == 2);
        settle();
        List<BackendStub.Request> favs = requests("/v1/user/fav/toggle");
        assertEquals(StringUtils.getToken(true), favs.get(0).auth);
        assertEquals(2, body(favs.get(0)).getInt("id"));
        assertEquals(3, body(favs.get(0)).getInt("type") + body(favs.get(1)).getInt("type"));
        toast("设置成功");
        View favourite = row(applications, 1);
        // Row 3 is already a favourite, so its action is hidden.
        assertEquals(View.GONE, favourite.findViewById(R.id.tv_action).getVisibility());
        // has_yunying opens the user list searched by the operator's mobile.
        apply.findViewById(R.id.has_yunying).performClick();
        Intent peer = shadowOf(applications).getNextStartedActivity();
        assertEquals(1, peer.getIntExtra("type", 0));
        assertEquals("13600000000", peer.getStringExtra("keyword"));

        AdminMainActivity virtual = open(8);
        loaded(virtual, 1);
        View user = row(virtual, 0);
        user.findViewById(R.id.virtual_setting).performClick();
        Intent settings = shadowOf(virtual).getNextStartedActivity();
        assertEquals(VirtutalSpeedActivity.class.getName(), settings.getComponent().getClassName());
        // Row 4's nested user id "8#" gives 84, for both settings and delete.
        assertEquals(84, settings.getIntExtra("user_id", 0));
        user.findViewById(R.id.tv_action).performClick();
        assertEquals("确定要删除该用户吗?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        BackendStub.Request bigban = confirm("/v1/user/bigban/del");
        // Delete sends the nested user id, not the row's own id 4.
        assertEquals(84, body(bigban).getInt("id"));
    }
}
