/*
 * Checks the task app's main screen: its four tabs, the background service it starts, a token
 * refresh, and the home offer dialog it opens after a delay. The dialog opens only after signIn
 * with [1], not [2], and at most once a day, judged by a stored timestamp in seconds. Signed-out
 * users get login instead. The dialog screen loads a trial offer, posts a claim and a paid
 * application for that offer's id, and closes on its close button.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import stubs.backend.BackendStub;
import www.yijiayouyun.com.yjyybgproject2.AppTestSupport;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.Service.MyService;
import www.yijiayouyun.com.yjyybgproject2.utils.SPUtil;

/** Opening the task app: MainActivity's tabs, when the home dialog opens, and the dialog's offers. */
public class MainActivityTest extends AppTestSupport {

    /**
     * The shared application whose queue of started activities the helpers read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent nextStarted() {
        // Pops the oldest started activity, or returns null when none is queued.
        return shadowOf(app).getNextStartedActivity();
    }

    private void drainStarted() {
        // Empties the queue, so a later result can only come from the next launch.
        while (nextStarted() != null) {
        }
    }

    /** Opens MainActivity, waits past the dialog's one second and returns the screen it opened then, if any. */
    private Intent openAndWait() throws InterruptedException {
        drainStarted();
        Robolectric.buildActivity(MainActivity.class).setup();
        // A real sleep with half a second of margin over the dialog's delay, followed by settle to
        // run what the delay queued.
        Thread.sleep(1500);
        settle();
        return nextStarted();
    }

    @Test
    public void openShowsTabsStartsServiceAndHomeDialogWhosOffersPost() throws Exception {
        signIn("7", "[1]", false);
        serve("""
                {"/v1/agent/trial/get": {"id": 5, "days": 7},
                 "/v1/agent/apply": {"wxpay_params": {"appid": "wx1", "partnerid": "p1", "prepayid": "pp1",
                   "package": "Sign=WXPay", "noncestr": "n1", "timestamp": "1700000000", "sign": "s1"}}}
                """);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ArrayList<View> found = new ArrayList<>();
        for (String tab : new String[]{"首页", "收徒", "投放任务", "我的"}) {
            main.get().getWindow().getDecorView().findViewsWithText(found, tab, View.FIND_VIEWS_WITH_TEXT);
            assertFalse(tab, found.isEmpty());
            found.clear();
        }
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        awaitRequest("/v1/user/refresh/token");
        // Right after the refresh request no screen has started yet, because the dialog waits out
        // its delay.
        assertNull(nextStarted());
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent dialog = nextStarted();
        assertEquals(HomeDialogActivity.class.getName(), dialog.getComponent().getClassName());

        HomeDialogActivity home = Robolectric.buildActivity(HomeDialogActivity.class, dialog).setup().get();
        // Opening the dialog records when it was shown, which the once-a-day check reads later.
        assertFalse(SPUtil.getString("home_dialog_timestamp", "", app).isEmpty());
        awaitRequest("/v1/agent/trial/get");
        // The button text takes its days value from the trial answer.
        assertEquals("领取7天免费体验包", ((TextView) home.findViewById(R.id.tv_lingqu)).getText().toString());

        home.findViewById(R.id.lingqu_btn).performClick();
        BackendStub.Request claim = awaitRequest("/v1/agent/trial/log/add");
        assertEquals(5, new JSONObject(claim.body).getInt("id"));
        // The claim posts the offer id from the trial answer and carries the stored access token.
        assertEquals("Bearer " + SPUtil.getString("access_token", "", app), claim.auth);
        assertEquals("领取成功", ShadowToast.getTextOfLatestToast());

        home.findViewById(R.id.pay_btn).performClick();
        BackendStub.Request pay = awaitRequest("/v1/agent/apply");
        assertEquals(5, new JSONObject(pay.body).getInt("id"));
        // A successful application shows no new toast, so the latest toast is still the claim's,
        // and the dialog stays open.
        assertEquals("领取成功", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());

        home.findViewById(R.id.close_btn).performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    public void homeDialogOnlyForOrdinaryUsersOncePerDay() throws Exception {
        serve("{}");
        assertEquals(LoginActivity.class.getName(), openAndWait().getComponent().getClassName());

        signIn("7", "[2]", false);
        // With [2] instead of [1], nothing opens.
        assertNull(openAndWait());

        signIn("7", "[1]", false);
        long now = System.currentTimeMillis() / 1000;
        SPUtil.putString("home_dialog_timestamp", String.valueOf(now - 3600), app);
        // 3600 seconds ago is within a day, so the dialog is skipped.
        assertNull(openAndWait());

        SPUtil.putString("home_dialog_timestamp", String.valueOf(now - 90000), app);
        // 90000 seconds is more than the 86400 in a day, so the dialog opens again.
        assertEquals(HomeDialogActivity.class.getName(), openAndWait().getComponent().getClassName());
    }

    @Test
    public void homeDialogErrors() {
        signIn("7", "[1]", false);
        serve("{\"/v1/agent/apply\": {\"code\": 400, \"msg\": \"已是代理\"}}");
        HomeDialogActivity home = Robolectric.buildActivity(HomeDialogActivity.class).setup().get();
        awaitRequest("/v1/agent/trial/get");
        // With no trial offer in the answer, the claim button is hidden.
        assertEquals(View.GONE, home.findViewById(R.id.lingqu_btn).getVisibility());
        home.findViewById(R.id.pay_btn).performClick();
        awaitRequest("/v1/agent/apply");
        assertEquals("已是代理", ShadowToast.getTextOfLatestToast());

        server.put("/v1/agent/trial/get", "{\"code\": 500, \"msg\": \"活动已结束\"}");
        Robolectric.buildActivity(HomeDialogActivity.class).setup();
        waitFor(() -> requests("/v1/agent/trial/get").size() == 2);
        settle();
        // A refused trial request toasts its msg.
        assertEquals("活动已结束", ShadowToast.getTextOfLatestToast());
    }
}
