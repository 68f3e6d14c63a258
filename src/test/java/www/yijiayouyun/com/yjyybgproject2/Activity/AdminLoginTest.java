/*
 * Covers AdminLoginActivity and the AdminChooseActivity menu against the stubbed backend. A login
 * stores both admin tokens and moves on to the menu, while empty fields or a refused login keep
 * the screen open. The "切换角色" dialog uses the admin token to fetch and adopt another user's
 * session. Each menu button opens its screen, with AdminMainActivity getting the matching type
 * extra. Here toast only compares the latest toast text, so it cannot tell a repeated message from
 * the earlier one.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.BackendStub;
import www.yijiayouyun.com.yjyybgproject2.AppTestSupport;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.SPUtil;
import www.yijiayouyun.com.yjyybgproject2.utils.StringUtils;

/** Admin login, switching to a user's role, and the admin menu. */
public class AdminLoginTest extends AppTestSupport {

    /**
     * Reads a stored preference, with "" standing for absent.
     */
    private static String sp(String key) {
        return SPUtil.getString(key, "", RuntimeEnvironment.getApplication());
    }

    private static void toast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Validation happens on the login click, so an empty field gives a toast and sends nothing.
     */
    private static void type(AdminLoginActivity activity, String mobile, String pwd) {
        ((EditText) activity.findViewById(R.id.ed_mobile)).setText(mobile);
        ((EditText) activity.findViewById(R.id.ed_pwd)).setText(pwd);
        activity.findViewById(R.id.tv_login_btn).performClick();
    }

    @Test
    public void loginStoresAdminTokensAndOpensTheMenu() throws Exception {
        serve("{\"/v1/admin/login\":{\"access_token\":\"adm-a\",\"refresh_token\":\"adm-r\"}}");
        AdminLoginActivity activity = Robolectric.buildActivity(AdminLoginActivity.class).setup().get();
        type(activity, "admin", "secret");
        BackendStub.Request request = awaitRequest("/v1/admin/login");
        waitFor(activity::isFinishing);
        JSONObject body = new JSONObject(request.body);
        assertEquals("admin", body.getString("username"));
        assertEquals("secret", body.getString("password"));
        // The login request itself carries no Authorization value.
        assertNull(request.auth);
        assertEquals("adm-a", sp("admin_access_token"));
        assertEquals("adm-r", sp("admin_refresh_token"));
        // getAdminToken(true) returns the stored admin access token with "Bearer " in front.
        assertEquals("Bearer adm-a", StringUtils.getAdminToken(true));
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdminChooseActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void emptyFieldsAndRefusalToastAndStay() {
        // The 401 reply's msg is the text the refused login must toast.
        serve("{\"/v1/admin/login\":{\"code\":401,\"msg\":\"账号或密码错误\"}}");
        AdminLoginActivity activity = Robolectric.buildActivity(AdminLoginActivity.class).setup().get();
        type(activity, "", "secret");
        // An empty account is reported before the password is checked.
        assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());
        type(activity, "admin", "");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        // Settling first lets any request from the two empty-field clicks be recorded before
        // asserting there were none.
        settle();
        assertTrue(requests("/v1/admin/login").isEmpty());
        type(activity, "admin", "wrong");
        awaitRequest("/v1/admin/login");
        toast("账号或密码错误");
        // A refused login stores no admin token.
        assertEquals("", sp("admin_access_token"));
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void switchRoleFetchesTheUsersTokenAndActsAsThem() throws Exception {
        // A token for user 42, so the switch is observable through getUserId.
        String userToken = jwt("42", "[1]", false, FAR_FUTURE);
        serve("{\"/v1/user/token/fetch\":{\"access_token\":\"" + userToken + "\",\"refresh_token\":\"r\"}}");
        SPUtil.putString("admin_access_token", "adm-a", RuntimeEnvironment.getApplication());
        // User 7 is signed in first, so the switch has a session to replace.
        signIn("7", "[1]", true);
        AdminLoginActivity activity = Robolectric.buildActivity(AdminLoginActivity.class).setup().get();
        TextView right = activity.findViewById(R.id.tv_nav_right);
        assertEquals("切换角色", right.getText().toString());
        right.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.ed_user_id)).setText("42");
        dialog.findViewById(R.id.sure_btn).performClick();
        // The dialog closes on confirm, before the reply arrives.
        assertFalse(dialog.isShowing());
        BackendStub.Request request = awaitRequest("/v1/user/token/fetch");
        assertEquals("Bearer adm-a", request.auth);
        assertEquals(42, new JSONObject(request.body).getInt("id"));
        toast("用户切换成功");
        assertEquals("42", StringUtils.getUserId());
        assertTrue(activity.isFinishing());

        // Replacing the stub's reply for the same path makes the second switch fail with 403.
        server.put("/v1/user/token/fetch", "{\"code\":403,\"msg\":\"无权限\"}");
        AdminLoginActivity again = Robolectric.buildActivity(AdminLoginActivity.class).setup().get();
        again.findViewById(R.id.tv_nav_right).performClick();
        Dialog second = ShadowDialog.getLatestDialog();
        ((EditText) second.findViewById(R.id.ed_user_id)).setText("43");
        second.findViewById(R.id.sure_btn).performClick();
        toast("无权限");
        // A refused switch keeps user 42's session and leaves the screen open.
        assertEquals("42", StringUtils.getUserId());
        assertFalse(again.isFinishing());
    }

    @Test
    public void menuEntriesOpenTheirScreens() {
        AdminChooseActivity menu = Robolectric.buildActivity(AdminChooseActivity.class).setup().get();
        assertEquals("管理后台", ((TextView) menu.findViewById(R.id.tv_nav_title)).getText().toString());
        // Pairs of button id and the type extra AdminMainActivity must receive. Type 7 has no
        // button here.
        int[] modes = {R.id.admin_user_btn, 1, R.id.admin_agent_btn, 2, R.id.admin_cash_btn, 3, R.id.admin_order_btn, 4,
                R.id.admin_operator_btn, 5, R.id.admin_operator_apply_btn, 6, R.id.admin_virtual_btn, 8, R.id.admin_ad_apply_btn, 9};
        for (int i = 0; i < modes.length; i += 2) {
            menu.findViewById(modes[i]).performClick();
            Intent next = shadowOf(menu).getNextStartedActivity();
            assertEquals(AdminMainActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(modes[i + 1], next.getIntExtra("type", 0));
        }
        // Buttons that open their own screens instead of AdminMainActivity.
        Object[] screens = {R.id.admin_appeal_btn, AdminOrderAppealActivity.class, R.id.admin_splash_btn, AdminSplashListActivity.class,
                R.id.admin_publish_btn, AdminEditAdActivity.class};
        for (int i = 0; i < screens.length; i += 2) {
            menu.findViewById((Integer) screens[i]).performClick();
            Intent next = shadowOf(menu).getNextStartedActivity();
            assertEquals(((Class<?>) screens[i + 1]).getName(), next.getComponent().getClassName());
        }
    }
}
