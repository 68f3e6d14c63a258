/*
 * Exercises the 我的 tab of MainActivity against the stubbed backend. It covers the profile and
 * earnings filled from /v1/user/info, the rows that start other screens, the switch to bigban
 * figures, and the virtual display an admin saves in UserVirtutalActivity. openMine opens the tab
 * and waits for the name to fill, and clickOpens reports which activity a click started, or null.
 * Each test signs in with its own user id, role list and admin flag before opening the tab.
 */
package www.yijiayouyun.com.yjyybgproject2.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import www.yijiayouyun.com.yjyybgproject2.Activity.AdminLoginActivity;
import www.yijiayouyun.com.yjyybgproject2.Activity.ApplyAreaAgentActivity;
import www.yijiayouyun.com.yjyybgproject2.Activity.CashLogActivity;
import www.yijiayouyun.com.yjyybgproject2.Activity.EditAdActivity;
import www.yijiayouyun.com.yjyybgproject2.Activity.IntrolActivity;
import www.yijiayouyun.com.yjyybgproject2.Activity.InventActivity;
import www.yijiayouyun.com.yjyybgproject2.Activity.JinbiExchargeActivity;
import www.yijiayouyun.com.yjyybgproject2.Activity.MainActivity;
import www.yijiayouyun.com.yjyybgproject2.Activity.MessageListActivity;
import www.yijiayouyun.com.yjyybgproject2.Activity.OrderListActivity;
import www.yijiayouyun.com.yjyybgproject2.Activity.SonListActivity;
import www.yijiayouyun.com.yjyybgproject2.Activity.UserVirtutalActivity;
import www.yijiayouyun.com.yjyybgproject2.Activity.VirtualCashLogActivity;
import www.yijiayouyun.com.yjyybgproject2.Activity.VirtualSpeedCashLogActivity;
import www.yijiayouyun.com.yjyybgproject2.AppTestSupport;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.SPUtil;
import www.yijiayouyun.com.yjyybgproject2.utils.StringUtils;

/** The task app's 我的 tab: profile and earnings, roles, rows, the bigban switch and the virtual display. */
public class MineFragmentTest extends AppTestSupport {
    /**
     * A route fragment with %d for the trial end time in seconds. Money fields are cents, so cash
     * 1234 shows 12.34 and today_reward 5 shows 0.05, while points show as they are.
     */
    private static final String USER_INFO = """
            "/v1/user/info": {"user": {"wx_nick_name": "", "username": "tom", "code": "U5",
              "head_img_url": "http://img.example/a.png"}, "has_notice": true, "points": 150,
              "cash": 1234, "today_reward": 5, "agent_trial_log": {"end_time": %d}}""";

    /**
     * Kept so clickOpens can read its started activities and a test can reach the tab's fragment.
     */
    private MainActivity main;

    /** Opens MainActivity and clicks its 我的 tab; returns the fragment's view once the name is filled. */
    private View openMine() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Child 2 of the tab bar holds the tab items, and item 3 is 我的. The label check makes a
        // changed layout fail here rather than click the wrong tab.
        ViewGroup tabRow = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tabbar)).getChildAt(2);
        assertEquals("我的", ((TextView) ((ViewGroup) tabRow.getChildAt(3)).getChildAt(1)).getText().toString());
        tabRow.getChildAt(3).performClick();
        settle();
        View view = main.getSupportFragmentManager().findFragmentByTag("bottomtabbar:3").getView();
        // The name fills only after user info arrives, so a non-empty name means the profile has
        // loaded; settle then lets the remaining updates run.
        waitFor(() -> text(view, R.id.user_name).length() > 0);
        settle();
        return view;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Clearing first means a click that starts nothing returns null rather than an earlier intent.
     */
    private String clickOpens(View root, int id) {
        shadowOf(main).clearNextStartedActivities();
        root.findViewById(id).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void profileFillsFromUserInfoAndRowsOpenTheirScreens() {
        signIn("5", "[2]", false);
        // Three days plus ten minutes of trial shows as 3 days; the ten extra minutes keep the
        // count off a day boundary while the test runs.
        long end = System.currentTimeMillis() / 1000 + 3 * 86400 + 600;
        serve("{" + String.format(USER_INFO, end) + ", \"/v1/user/bigban/exist\": false}");
        View mine = openMine();

        assertEquals("Bearer " + StringUtils.getToken(false), requests("/v1/user/info").get(0).auth);
        // wx_nick_name is empty, so the username shows.
        assertEquals("tom", text(mine, R.id.user_name));
        assertEquals("ID:U5", text(mine, R.id.bind_wx_btn));
        assertEquals("12.34", text(mine, R.id.tv_user_cash));
        assertEquals("0.05", text(mine, R.id.tv_user_today_reward));
        // Fields missing from the response show as 0.00.
        assertEquals("0.00", text(mine, R.id.tv_user_son_reward));
        assertEquals("0.00", text(mine, R.id.tv_user_total_reward));
        assertEquals("150", text(mine, R.id.tv_jinbi_count));
        assertEquals("体验剩余3天", text(mine, R.id.tv_tiyan_text));
        // has_notice true turns on the red point.
        assertEquals(View.VISIBLE, mine.findViewById(R.id.red_point).getVisibility());
        assertEquals(View.VISIBLE, mine.findViewById(R.id.iv_gaojidaili).getVisibility());
        assertEquals(View.GONE, mine.findViewById(R.id.apply_agent_btn).getVisibility());

        assertEquals(MessageListActivity.class.getName(), clickOpens(mine, R.id.message_btn));
        assertEquals(JinbiExchargeActivity.class.getName(), clickOpens(mine, R.id.go_excharge_page));
        assertEquals(EditAdActivity.class.getName(), clickOpens(mine, R.id.tv_publish_ad));
        assertEquals(OrderListActivity.class.getName(), clickOpens(mine, R.id.my_order_btn));
        assertEquals(InventActivity.class.getName(), clickOpens(mine, R.id.go_invent_page_btn));
        assertEquals(InventActivity.class.getName(), clickOpens(mine, R.id.invent_btn));
        assertEquals(IntrolActivity.class.getName(), clickOpens(mine, R.id.go_pull_page_btn));
        assertEquals(CashLogActivity.class.getName(), clickOpens(mine, R.id.cashlog_btn));
        assertEquals(SonListActivity.class.getName(), clickOpens(mine, R.id.sonlist_btn));
        assertEquals(ApplyAreaAgentActivity.class.getName(), clickOpens(mine, R.id.apply_area_btn));
        // Not an admin: the admin rows open nothing; no bigban account: the name is not a switch.
        assertNull(clickOpens(mine, R.id.go_admin_login_btn));
        assertNull(clickOpens(mine, R.id.go_virtutal_btn));
        mine.findViewById(R.id.user_name).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void partnerWithoutWechatSeesBadgeAndBindButtons() {
        signIn("6", "[3]", false);
        serve("""
                {"/v1/user/info": {"user": {"wx_nick_name": "Amy", "username": "amy1", "code": "U6"}}}""");
        View mine = openMine();
        // A non-empty wx_nick_name is shown in place of the username.
        assertEquals("Amy", text(mine, R.id.user_name));
        assertEquals("0.00", text(mine, R.id.tv_user_cash));
        // No has_notice in the response, so there is no red point.
        assertEquals(View.GONE, mine.findViewById(R.id.red_point).getVisibility());
        assertEquals(View.VISIBLE, mine.findViewById(R.id.iv_gaojidaili).getVisibility());
        assertEquals(View.GONE, mine.findViewById(R.id.apply_agent_btn).getVisibility());
        // Here the button does not carry the ID: label it had for user 5.
        assertFalse(text(mine, R.id.bind_wx_btn).startsWith("ID:"));
        // No WeChat here: wxLogin returns and nothing signs in.
        assertNull(clickOpens(mine, R.id.bind_wx_btn));
        // Tapping the head picture asks whether to rebind WeChat; confirming starts no activity
        // and keeps the stored user id 6.
        mine.findViewById(R.id.user_head_pic).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要重新绑定微信吗?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("6", StringUtils.getUserId());
    }

    @Test
    public void nameSwitchesToBigbanFiguresAndBack() {
        signIn("5", "[2]", false);
        serve("{" + String.format(USER_INFO, 0) + """
                , "/v1/user/bigban/exist": true,
                "/v1/user/bigban/get": {"user": {"wx_nick_name": "Boss", "username": "b"}, "cash": 99900,
                  "today_reward": 1000, "today_reward_from_son": 200, "total_reward": 500000, "points": 7}}""");
        View mine = openMine();
        // The name acts as a switch only once the bigban check has answered true, so the click
        // waits for that request.
        awaitRequest("/v1/user/bigban/exist");
        mine.findViewById(R.id.user_name).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("此账号为你提供运营合伙人收益展示，数据仅供参考！是否确认切换?", shadowOf(dialog).getMessage().toString());
        // Confirming loads the bigban figures under the same cents rule: 99900 shows 999.00, 1000
        // shows 10.00, 200 shows 2.00 and 500000 shows 5000.00.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(mine, R.id.user_name).equals("Boss"));
        assertEquals("999.00", text(mine, R.id.tv_user_cash));
        assertEquals("10.00", text(mine, R.id.tv_user_today_reward));
        assertEquals("2.00", text(mine, R.id.tv_user_son_reward));
        assertEquals("5000.00", text(mine, R.id.tv_user_total_reward));
        assertEquals("7", text(mine, R.id.tv_jinbi_count));
        // While switched, the cash log row opens VirtualSpeedCashLogActivity.
        assertEquals(VirtualSpeedCashLogActivity.class.getName(), clickOpens(mine, R.id.cashlog_btn));

        // A second tap switches back with no dialog. The own profile returns, is_virtual is left
        // empty, and the cash log row opens CashLogActivity again.
        mine.findViewById(R.id.user_name).performClick();
        waitFor(() -> text(mine, R.id.user_name).equals("tom"));
        assertEquals("12.34", text(mine, R.id.tv_user_cash));
        assertEquals("", SPUtil.getString("is_virtual", "", RuntimeEnvironment.getApplication()));
        assertEquals(CashLogActivity.class.getName(), clickOpens(mine, R.id.cashlog_btn));
    }

    @Test
    public void adminSavesVirtualDisplayThatMineShowsThenResets() {
        // Signed in as an admin, so the admin rows open their screens.
        signIn("1", "[]", true);
        SPUtil.putString("home_dialog_timestamp", "" + System.currentTimeMillis() / 1000, RuntimeEnvironment.getApplication());
        serve("{" + String.format(USER_INFO, 0) + """
                , "/v1/user/random/get": {"name": "Lucky", "head_img_url": "http://img.example/r.png"}}""");
        View mine = openMine();
        assertEquals(AdminLoginActivity.class.getName(), clickOpens(mine, R.id.go_admin_login_btn));
        assertEquals(UserVirtutalActivity.class.getName(), clickOpens(mine, R.id.go_virtutal_btn));

        // The virtual screen is built on its own and shows the user code U5 once user info has
        // loaded.
        UserVirtutalActivity virtual = Robolectric.buildActivity(UserVirtutalActivity.class).setup().get();
        waitFor(() -> ((TextView) virtual.findViewById(R.id.user_id)).getText().toString().equals("U5"));
        virtual.findViewById(R.id.change_user_btn).performClick();
        // change_user_btn fetches a random user and fills in its name.
        awaitRequest("/v1/user/random/get");
        assertEquals("Lucky", ((EditText) virtual.findViewById(R.id.user_name)).getText().toString());
        int[] ids = {R.id.user_id, R.id.user_cash, R.id.user_today_reward, R.id.user_son_reward, R.id.user_total_reward};
        String[] values = {"888", "66.00", "1.50", "2.50", "99.99"};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) virtual.findViewById(ids[i])).setText(values[i]);
        }
        // Saving stores the typed values, but the 我的 tab shows them only after it resumes, hence
        // the direct onResume call.
        virtual.findViewById(R.id.save_btn).performClick();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());

        main.getSupportFragmentManager().findFragmentByTag("bottomtabbar:3").onResume();
        waitFor(() -> text(mine, R.id.user_name).equals("Lucky"));
        settle();
        // The saved figures appear exactly as typed, with no cents conversion, and the ID label
        // uses the saved id 888.
        assertEquals("ID:888", text(mine, R.id.bind_wx_btn));
        assertEquals("66.00", text(mine, R.id.tv_user_cash));
        assertEquals("1.50", text(mine, R.id.tv_user_today_reward));
        assertEquals("2.50", text(mine, R.id.tv_user_son_reward));
        assertEquals("99.99", text(mine, R.id.tv_user_total_reward));
        assertEquals(View.VISIBLE, mine.findViewById(R.id.iv_gaojidaili).getVisibility());
        // With a virtual display saved, the cash log row opens VirtualCashLogActivity.
        assertEquals(VirtualCashLogActivity.class.getName(), clickOpens(mine, R.id.cashlog_btn));

        // Reset clears the fields and the stored user_name without fetching again, which is why
        // random/get was requested only once.
        virtual.findViewById(R.id.reset_btn).performClick();
        assertEquals("", ((EditText) virtual.findViewById(R.id.user_name)).getText().toString());
        assertEquals("", ((EditText) virtual.findViewById(R.id.user_cash)).getText().toString());
        assertEquals("", SPUtil.getString("user_name", "", RuntimeEnvironment.getApplication()));
        assertTrue(requests("/v1/user/random/get").size() == 1);
    }
}
