/*
 * Drives the home tab's share dialog in Robolectric against the stubbed backend, signing in before
 * each test and opening MainActivity inside it. openShare presses the home fragment's invite
 * button and returns the newest dialog, and pager and firstPage dig the QR ViewPager out of its
 * banner. Every opening fetches the QR list again, so tests count those requests to know the
 * latest dialog has its pages before long-pressing one. Saving an image then walks the storage
 * permission flow, both granted and refused.
 */
package www.yijiayouyun.com.yjyybgproject2.Dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import www.yijiayouyun.com.yjyybgproject2.Activity.MainActivity;
import www.yijiayouyun.com.yjyybgproject2.AppTestSupport;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.ImageUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.SPUtil;
import www.yijiayouyun.com.yjyybgproject2.utils.StringUtils;

/** The share dialog from the home tab: QR pages, WeChat shares, copying the link and saving an image. */
public class ShareDialogTest extends AppTestSupport {

    /**
     * Used for the clipboard service, and through its shadow to grant permissions and read started
     * activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void signedIn() {
        signIn("7", "[1]", false);
        // the home dialog was shown today, so none opens over this screen
        SPUtil.putString("home_dialog_timestamp", String.valueOf(System.currentTimeMillis() / 1000), RuntimeEnvironment.getApplication());
    }

    /**
     * Needs openHome first, since main is null until then. The click goes through the view of the
     * fragment tagged bottomtabbar:0, the home tab, and the assertion fails the test at once
     * unless a visible ShareDialog came up.
     */
    private Dialog openShare() {
        main.getSupportFragmentManager().findFragmentByTag("bottomtabbar:0").getView()
                .findViewById(R.id.invent_dialog_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ShareDialog && dialog.isShowing());
        return dialog;
    }

    /**
     * The banner is a container whose first child is the pager, so a change to the banner's
     * children breaks this cast.
     */
    private static ViewPager pager(Dialog dialog) {
        return (ViewPager) ((ViewGroup) dialog.findViewById(R.id.banner)).getChildAt(0);
    }

    /**
     * Page views exist only once the adapter has its QR pages, which is why callers wait for the
     * request and settle before using this.
     */
    private static ImageView firstPage(Dialog dialog) {
        return (ImageView) pager(dialog).getChildAt(0);
    }

    /**
     * Waiting for the task list request lets the home tab finish its first load before the share
     * button is pressed.
     */
    private void openHome() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitRequest("/v1/task/list4sub");
    }

    @Test
    public void sharePagesQrCodesSharesCopiesAndSaves() {
        // Two QR paths give the pager two pages, as the count below checks.
        serve("{\"/v2/qrcode/share/app\": [\"/qr/a.png\", \"/qr/b.png\"]}");
        openHome();
        Dialog dialog = openShare();
        assertEquals("Bearer " + StringUtils.getToken(false), awaitRequest("/v2/qrcode/share/app").auth);
        assertEquals(2, pager(dialog).getAdapter().getCount());

        // Each share button closes the dialog, so the dialog is reopened before the next button;
        // the friend and timeline shares are checked only by that close.
        dialog.findViewById(R.id.share_friend_btn).performClick();
        assertFalse(dialog.isShowing());
        dialog = openShare();
        dialog.findViewById(R.id.share_timeline_btn).performClick();
        assertFalse(dialog.isShowing());

        dialog = openShare();
        dialog.findViewById(R.id.share_link_btn).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied link is the share page with pid set to user id 7 from signIn.
        assertEquals("https://web.example/share.html?pid=7", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("分享链接已复制", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());

        dialog = openShare();
        // This is the fourth opening and each one requested the QR list, so a count of 4 means the
        // newest dialog's request went out; settle then lets its pages be built.
        waitFor(() -> requests("/v2/qrcode/share/app").size() == 4);
        settle();
        // Without the storage permission, a long press on a page asks for it rather than saving.
        assertTrue(firstPage(dialog).performLongClick());
        settle();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // The shadow grant makes later permission checks pass, and the callback with the same
        // request code hands the result to the pending save.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
        // The save shows this progress dialog rather than finishing at once.
        Dialog saving = ShadowDialog.getLatestDialog();
        assertTrue(saving instanceof ProgressDialog);
        assertEquals("图片正在保存中，请稍等...", shadowOf((ProgressDialog) saving).getMessage().toString());
    }

    @Test
    public void savedImageLandsInTheCameraFolder() throws Exception {
        // A real 4x4 PNG in a temp file lets the download run from a file URI with no server.
        File png = File.createTempFile("share", ".png");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        ImageUtils.donwloadImg(Robolectric.buildActivity(Activity.class).setup().get(), png.toURI().toString());
        waitFor(() -> "图片保存成功！".equals(ShadowToast.getTextOfLatestToast()));
        // One file in DCIM/Camera is the saved copy; the count assumes the folder starts empty.
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").list().length);
    }

    @Test
    public void qrCodeErrorAndRefusedStorage() {
        // The QR endpoint answers with an error code, and its msg is expected as the toast.
        serve("{\"/v2/qrcode/share/app\": {\"code\": 500, \"msg\": \"二维码生成失败\"}}");
        openHome();
        openShare();
        awaitRequest("/v2/qrcode/share/app");
        assertEquals("二维码生成失败", ShadowToast.getTextOfLatestToast());

        // Changing the response lets the next opening load one page; its QR request is the second
        // in total.
        server.put("/v2/qrcode/share/app", "[\"/qr/a.png\"]");
        Dialog dialog = openShare();
        waitFor(() -> requests("/v2/qrcode/share/app").size() == 2);
        settle();
        firstPage(dialog).performLongClick();
        settle();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // Cleared so the only started activity read below is the one the denial triggers.
        shadowOf(main).clearNextStartedActivities();
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        settle();
        // A refusal shows this toast and opens the app's details screen in system settings.
        assertEquals("没有保存相册权限", ShadowToast.getTextOfLatestToast());
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(app).getNextStartedActivity().getAction());
    }
}
