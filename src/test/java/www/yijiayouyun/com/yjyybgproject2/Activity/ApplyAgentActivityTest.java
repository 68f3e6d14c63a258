/*
 * Drives ApplyAgentActivity against a backend stub and feeds pay results through
 * WXPayEntryActivity, as WeChat would after a payment. A successful apply shows nothing by itself.
 * Only an ERR_OK result tagged agent_pay raises AgentPayResultDialog, and closing that dialog
 * finishes the screen. Cancelled or untagged results show nothing, and a refused apply only
 * toasts.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.BackendStub;
import www.yijiayouyun.com.yjyybgproject2.AppTestSupport;
import www.yijiayouyun.com.yjyybgproject2.Dialog.AgentPayResultDialog;
import www.yijiayouyun.com.yjyybgproject2.Fragment.EditAdFragmentTest;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.SPUtil;
import www.yijiayouyun.com.yjyybgproject2.wxapi.WXPayEntryActivity;

/** Applying to be an agent: the apply request, WeChat pay, the pay result coming back and the result dialog. */
public class ApplyAgentActivityTest extends AppTestSupport {
    /**
     * Set by open; each test opens its own screen.
     */
    private ApplyAgentActivity activity;

    @Before
    public void user() {
        // Runs before every test, so both tests start signed in.
        signIn("7", "[1]", false);
    }

    private void open() {
        activity = Robolectric.buildActivity(ApplyAgentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ApplyAgentActivity.class)).setup().get();
    }

    /** WeChat's answer to a payment, delivered to the app's pay entry as the OpenSDK would. */
    private static void payResult(int errCode, String extData) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        resp.extData = extData;
        // The entry is only created, because onResp is called on it directly. It must finish
        // itself, and settle lets any work the result starts run before the caller checks for
        // dialogs.
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).create().get();
        entry.onResp(resp);
        assertTrue(entry.isFinishing());
        settle();
    }

    @Test
    public void appliesPaysAndThePaidResultShowsTheDialogWhoseCloseEndsTheScreen() {
        // The apply answer carries the payment fields shared from EditAdFragmentTest.
        serve("{\"/v1/agent/apply\":{" + EditAdFragmentTest.PAY + "}}");
        open();
        activity.findViewById(R.id.apply_agent_btn).performClick();
        BackendStub.Request apply = awaitRequest("/v1/agent/apply");
        // The apply body is an empty JSON object, sent with the user's token.
        assertEquals("{}", apply.body);
        assertEquals("Bearer " + SPUtil.getString("access_token", "", activity), apply.auth);
        assertNull(ShadowDialog.getLatestDialog());

        payResult(BaseResp.ErrCode.ERR_OK, "agent_pay");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AgentPayResultDialog);
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.gaojidaili_close).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherPayResultsShowNothingAndARefusalIsToasted() {
        serve("{\"/v1/agent/apply\":{\"code\":400,\"msg\":\"您已是代理\"}}");
        open();
        // A cancelled payment, and a successful one without the agent_pay tag, must both leave no
        // dialog.
        payResult(BaseResp.ErrCode.ERR_USER_CANCEL, "agent_pay");
        payResult(BaseResp.ErrCode.ERR_OK, null);
        assertNull(ShadowDialog.getLatestDialog());
        activity.findViewById(R.id.apply_agent_btn).performClick();
        awaitRequest("/v1/agent/apply");
        assertEquals("您已是代理", ShadowToast.getTextOfLatestToast());
        // A refusal keeps the screen open.
        assertFalse(activity.isFinishing());
    }
}
