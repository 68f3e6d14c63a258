/*
 * Covers the splash screen's consent dialog on first launch and its absence once consent is
 * stored. Agreeing writes the is_agree flag, after which the splash requests its ad and, a second
 * of looper time later, starts the tool screen. Refusing goes through a confirmation alert and
 * finishes the splash. The agreement text carries clickable spans that open the web screen with a
 * load_url extra, and every test answers the open-status path with true before launching.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import www.yijiayouyun.com.yjyybgproject2.AppTestSupport;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.SPUtil;

/** The tool's first launch: the consent dialog, its two answers and its agreement links. */
public class ConsentTest extends AppTestSupport {

    @Before
    public void upForAWhile() {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        serve("{\"/v1/open/status\":true}");
    }

    private Dialog launch() {
        Robolectric.buildActivity(MySplashActivity.class).setup();
        // Returns the newest dialog shown, which right after setup is the consent dialog when no
        // agreement is stored.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void agreeStoresConsentAndOpensToolThenLogin() {
        Dialog dialog = launch();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.tv_sava_dialog_confirg).performClick();
        // Consent is stored under is_agree as the string "1"; without it the read would return the
        // default "0".
        assertEquals("1", SPUtil.getString("is_agree", "0", RuntimeEnvironment.getApplication()));
        awaitRequest("/v1/task/innerad/get");
        // The move to the tool screen waits on a timer, so one second of main-looper time must
        // pass before the start can be seen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ToolMainActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<ToolMainActivity> tool = Robolectric.buildActivity(ToolMainActivity.class, next).setup();
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        for (String tab : new String[]{"首页", "文案", "我的"}) {
            tool.get().getWindow().getDecorView().findViewsWithText(found, tab, android.view.View.FIND_VIEWS_WITH_TEXT);
            assertFalse(tab, found.isEmpty());
            found.clear();
        }
        // With no sign-in stored, the tool screen opens login straight away while still showing
        // its three tabs.
        Intent login = shadowOf(tool.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    }

    @Test
    public void refuseAsksThenClosesTheApp() {
        MySplashActivity splash = Robolectric.buildActivity(MySplashActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_sava_dialog_cancel).performClick();
        // Cancel does not close the app at once. It shows a second, system alert, and that alert's
        // positive button confirms leaving.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("如不同意将无法继续使用抖米", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // After confirming, the consent dialog is gone and the splash is finishing.
        assertFalse(dialog.isShowing());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void agreementLinksOpenWebActivity() {
        Dialog dialog = launch();
        TextView message = dialog.findViewById(R.id.tv_sava_dialog_message);
        Spanned text = (Spanned) message.getText();
        // The links are found by fixed character offsets into the message, so any change to the
        // wording before them moves these numbers.
        assertEquals("《用户协议》", text.subSequence(173, 179).toString());
        // Each span is fetched by a range that lies inside its link and is clicked directly with
        // the message view.
        text.getSpans(175, 176, ClickableSpan.class)[0].onClick(message);
        Intent user = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        text.getSpans(182, 183, ClickableSpan.class)[0].onClick(message);
        // Each start is popped right after its click, so user and terms hold the two intents in
        // click order.
        Intent terms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), user.getComponent().getClassName());
        assertEquals("https://web.service.example/#tici_server_protocol", user.getStringExtra("load_url"));
        assertEquals("https://web.service.example/#tici_private_protocol", terms.getStringExtra("load_url"));
    }

    @Test
    public void secondLaunchSkipsTheDialog() {
        SPUtil.putString("is_agree", "1", RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(MySplashActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
        // the splash asks for its ad and counts down before the tool opens in a task of its own
        awaitRequest("/v1/task/innerad/get");
        // Nothing starts until the countdown has run.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ToolMainActivity.class.getName(), next.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking with the two flags checks that both are set while allowing any other flags on
        // the intent.
        assertEquals(flags, next.getFlags() & flags);
    }
}
