/*
 * Covers two simple screens. The protocol test builds its screen, finds the consent dialog shown
 * on start and clicks agree. It then checks that consent is stored, that the tool screen was
 * started and that the protocol screen finishes. The other test only checks that the test screen's
 * five buttons are visible with their labels, pairing each id with the text at the same index.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import www.yijiayouyun.com.yjyybgproject2.AppTestSupport;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.SPUtil;

/** ProtocolActivity (the consent as a screen) and TestActivity open. */
public class ProtocolAndTestScreenTest extends AppTestSupport {

    @Test
    public void protocolScreenAgreeStoresConsentAndOpensTheTool() {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        ProtocolActivity activity = Robolectric.buildActivity(ProtocolActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The consent dialog is the latest dialog shown, and both of its labels are checked before
        // agreeing.
        TextView agree = dialog.findViewById(R.id.tv_sava_dialog_confirg);
        assertEquals("同意", agree.getText().toString());
        assertEquals("拒绝", ((TextView) dialog.findViewById(R.id.tv_sava_dialog_cancel)).getText().toString());
        agree.performClick();
        // Consent is read back from shared storage with 0 as the default, so a value of 1 can only
        // have come from the agree click.
        assertEquals("1", SPUtil.getString("is_agree", "0", RuntimeEnvironment.getApplication()));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ToolMainActivity.class.getName(), next.getComponent().getClassName());
        // Agreeing both starts the tool screen and finishes this one.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void testScreenShowsItsFiveButtons() {
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        // ids and texts are parallel arrays; changing one without the other breaks the pairing in
        // the loop.
        int[] ids = {R.id.kaiping_btn, R.id.chaping_btn, R.id.banner_btn, R.id.jilishipin_btn, R.id.xinxiliu_btn};
        String[] texts = {"开屏广告", "插屏广告", "Banner广告", "激励视频", "信息流广告"};
        for (int i = 0; i < ids.length; i++) {
            TextView button = activity.findViewById(ids[i]);
            assertEquals(View.VISIBLE, button.getVisibility());
            assertEquals(texts[i], button.getText().toString());
        }
    }
}
