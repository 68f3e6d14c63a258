/*
 * Walks the SMS login screen from sending a code to handing control back to the tool screen.
 * Sending checks the mobile field, posts it, then runs a 60-second countdown on the button label,
 * and the button has no click listener during it. Login posts mobile and code, stores both
 * returned tokens in shared preferences, calls the activation endpoint with the new access token
 * and finishes, so the tool screen no longer redirects when it resumes. A refused answer is
 * toasted and leaves the screen and the stored tokens untouched.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

import stubs.backend.BackendStub;
import www.yijiayouyun.com.yjyybgproject2.AppTestSupport;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.SPUtil;

/** The tool's SMS login: sending the code, signing in and returning to the tool's tabs. */
public class LoginTest extends AppTestSupport {

    private static String sp(String key) {
        // Reads a stored string with "" as the default, so an empty result means nothing was saved
        // under that key.
        return SPUtil.getString(key, "", RuntimeEnvironment.getApplication());
    }

    @Test
    public void smsCodeChecksMobileSendsAndCountsDown() {
        serve("{\"/v1/sms/send\":null}");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View send = login.findViewById(R.id.sms_code_btn);
        TextView label = login.findViewById(R.id.tv_smscode_btn_text);

        send.performClick();
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        settle();
        // No request of any kind reached the stub, so the empty-mobile check runs before any
        // networking.
        assertTrue(server.requests().isEmpty());

        ((EditText) login.findViewById(R.id.ed_mobile)).setText("13800000000");
        send.performClick();
        BackendStub.Request sent = awaitRequest("/v1/sms/send");
        assertEquals("13800000000", JSON.parseObject(sent.body).getString("mobile"));
        assertEquals("已发送", ShadowToast.getTextOfLatestToast());
        assertEquals("60s", label.getText().toString());
        // The button's listener is removed for the countdown, which is what prevents a second
        // send.
        assertFalse(send.hasOnClickListeners());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("59s", label.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        // One second plus fifty-nine makes the full 60. After that the label returns to its idle
        // text and the listener is back.
        assertEquals("获取验证码", label.getText().toString());
        assertTrue(send.hasOnClickListeners());

        server.put("/v1/sms/send", "{\"code\":400,\"msg\":\"发送太频繁\"}");
        // A fresh screen sends against a refusing answer. The second send is awaited before its
        // msg is expected as the toast.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) again.findViewById(R.id.ed_mobile)).setText("13800000000");
        again.findViewById(R.id.sms_code_btn).performClick();
        waitFor(() -> requests("/v1/sms/send").size() == 2);
        waitFor(() -> "发送太频繁".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void loginStoresTokensActivatesAndReturnsToTheTool() {
        String access = jwt("7", "[]", false, FAR_FUTURE);
        // The refresh token's expiry is one later, so the two tokens differ and each stored value
        // can be told apart.
        String refresh = jwt("7", "[]", false, FAR_FUTURE + 1);
        JSONObject data = new JSONObject();
        JSONObject pair = new JSONObject();
        pair.put("access_token", access);
        pair.put("refresh_token", refresh);
        data.put("/v1/user/reglogin", pair);
        serve(data.toJSONString());

        ActivityController<ToolMainActivity> tool = Robolectric.buildActivity(ToolMainActivity.class).setup();
        // Signed out, the tool screen starts login at once, and that intent is replayed so login
        // runs exactly as the tool launched it.
        Intent opened = shadowOf(tool.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), opened.getComponent().getClassName());
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class, opened).setup();
        LoginActivity login = screen.get();

        ((EditText) login.findViewById(R.id.ed_mobile)).setText("13800000000");
        login.findViewById(R.id.tv_login_btn).performClick();
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        settle();
        // A missing code is refused locally, and no login request is sent.
        assertTrue(requests("/v1/user/reglogin").isEmpty());

        ((EditText) login.findViewById(R.id.ed_sms_code)).setText("1234");
        login.findViewById(R.id.tv_login_btn).performClick();
        JSONObject body = JSON.parseObject(awaitRequest("/v1/user/reglogin").body);
        assertEquals("13800000000", body.getString("mobile"));
        assertEquals("1234", body.getString("sms_code"));
        assertEquals(access, sp("access_token"));
        assertEquals(refresh, sp("refresh_token"));
        // Activation uses the access token that was just stored, not the refresh token.
        assertEquals("Bearer " + access, awaitRequest("/v1/user/active").auth);
        assertTrue(login.isFinishing());

        screen.pause().stop().destroy();
        // Destroying login and resuming the tool mirrors returning from the login screen. The tool
        // must now find the stored token and start nothing.
        tool.pause().resume();
        settle();
        assertNull(shadowOf(tool.get()).getNextStartedActivity());
        ArrayList<View> found = new ArrayList<>();
        for (String tab : new String[]{"首页", "文案", "我的"}) {
            tool.get().getWindow().getDecorView().findViewsWithText(found, tab, View.FIND_VIEWS_WITH_TEXT);
            assertFalse(tab, found.isEmpty());
            found.clear();
        }
    }

    @Test
    public void refusedLoginToastsTheMessageAndStaysOpen() {
        serve("{\"/v1/user/reglogin\":{\"code\":400,\"msg\":\"验证码错误\"}}");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.ed_mobile)).setText("13800000000");
        ((EditText) login.findViewById(R.id.ed_sms_code)).setText("0000");
        login.findViewById(R.id.tv_login_btn).performClick();
        awaitRequest("/v1/user/reglogin");
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", sp("access_token"));
        // With no token stored, no activation call follows a refused login.
        assertTrue(requests("/v1/user/active").isEmpty());
        assertFalse(login.isFinishing());
    }
}
