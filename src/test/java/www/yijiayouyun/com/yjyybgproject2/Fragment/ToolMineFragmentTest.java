/*
 * Drives the tool activity's profile tab against the stubbed backend. openMine() serves empty
 * defaults and answers /v1/user/info with the given user. It then signs in, opens the tab through
 * the parent of its labelled view, and waits for the info request. name() reads the displayed user
 * name, which the tests poll until the answer has been applied.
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
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import www.yijiayouyun.com.yjyybgproject2.Activity.LoginActivity;
import www.yijiayouyun.com.yjyybgproject2.Activity.ToolMainActivity;
import www.yijiayouyun.com.yjyybgproject2.Activity.WebActivity;
import www.yijiayouyun.com.yjyybgproject2.AppTestSupport;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.SPUtil;

/** The tool's 我的 tab: the user's name and avatar, the two agreements and logout. */
public class ToolMineFragmentTest extends AppTestSupport {
    private ActivityController<ToolMainActivity> tool;

    private void openMine(String user) {
        serve("{}");
        // Putting the stub's own URL in place of SERVER makes an avatar load show up as a request
        // to /avatar.png on the stub.
        server.put("/v1/user/info", "{\"user\":" + user.replace("SERVER", server.httpUrl()) + "}");
        signIn("7", "[]", false);
        tool = Robolectric.buildActivity(ToolMainActivity.class).setup();
        ArrayList<View> tabs = new ArrayList<>();
        tool.get().getWindow().getDecorView().findViewsWithText(tabs, "我的", View.FIND_VIEWS_WITH_TEXT);
        ((View) tabs.get(0).getParent()).performClick();
        awaitRequest("/v1/user/info");
    }

    private String name() {
        return ((TextView) tool.get().findViewById(R.id.user_name)).getText().toString();
    }

    @Test
    public void showsNickNameAndAvatarElseUsername() {
        openMine("{\"wx_nick_name\":\"米粒\",\"username\":\"13800000000\",\"head_img_url\":\"SERVER/avatar.png\"}");
        assertEquals("Bearer " + jwt("7", "[]", false, FAR_FUTURE), requests("/v1/user/info").get(0).auth);
        // A non-empty wx_nick_name is shown instead of the username, and the avatar URL gets
        // fetched.
        waitFor(() -> "米粒".equals(name()));
        waitFor(() -> !requests("/avatar.png").isEmpty());

        // An empty nick name falls back to the username. Pause and resume make the tab request the
        // info again, so the new answer is shown.
        server.put("/v1/user/info", "{\"user\":{\"wx_nick_name\":\"\",\"username\":\"13800000000\"}}");
        tool.pause().resume();
        waitFor(() -> requests("/v1/user/info").size() >= 2);
        waitFor(() -> "13800000000".equals(name()));
    }

    @Test
    public void agreementRowsOpenWebActivity() {
        openMine("{\"username\":\"13800000000\"}");
        // Each intent is taken right after its own click, because getNextStartedActivity hands out
        // every started intent only once.
        tool.get().findViewById(R.id.tici_user_protocol_btn).performClick();
        Intent user = shadowOf(tool.get()).getNextStartedActivity();
        tool.get().findViewById(R.id.tici_private_protocol_btn).performClick();
        Intent privacy = shadowOf(tool.get()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), user.getComponent().getClassName());
        // Each agreement row opens WebActivity with its own load_url.
        assertEquals("https://web.app.example/#tici_server_protocol", user.getStringExtra("load_url"));
        assertEquals(WebActivity.class.getName(), privacy.getComponent().getClassName());
        assertEquals("https://web.app.example/#tici_private_protocol", privacy.getStringExtra("load_url"));
    }

    @Test
    public void logoutAsksThenClearsTheKeysAndOpensLogin() {
        openMine("{\"username\":\"13800000000\"}");
        tool.get().findViewById(R.id.logout_btn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要注销该账号吗?", shadowOf(confirm).getMessage().toString());
        // Cancelling leaves the activity open and starts nothing.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertFalse(tool.get().isFinishing());
        assertNull(shadowOf(tool.get()).getNextStartedActivity());

        tool.get().findViewById(R.id.logout_btn).performClick();
        // Confirming empties the access, refresh and admin tokens, finishes the activity and opens
        // LoginActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("", SPUtil.getString("access_token", "", RuntimeEnvironment.getApplication()));
        assertEquals("", SPUtil.getString("refresh_token", "", RuntimeEnvironment.getApplication()));
        assertEquals("", SPUtil.getString("admin_access_token", "", RuntimeEnvironment.getApplication()));
        assertTrue(tool.get().isFinishing());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(tool.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
