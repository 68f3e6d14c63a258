/*
 * Covers the two invite dialogs and the intro page. ShareDialog is opened from the second bottom
 * tab of MainActivity and from InventActivity. PullDialog is opened from IntrolActivity. Each
 * dialog loads two QR images into a pager. A long press on an image saves it, asking for storage
 * permission first if it isn't granted. Denied permission leads to the app's settings screen. The
 * link buttons copy a link holding the user's uid and close the dialog. A refused QR request shows
 * its message.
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
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import www.yijiayouyun.com.yjyybgproject2.Activity.IntrolActivity;
import www.yijiayouyun.com.yjyybgproject2.Activity.InventActivity;
import www.yijiayouyun.com.yjyybgproject2.Activity.MainActivity;
import www.yijiayouyun.com.yjyybgproject2.AppTestSupport;
import www.yijiayouyun.com.yjyybgproject2.R;

/** Invite and intro: ShareDialog from the 收徒 tab and InventActivity, PullDialog from IntrolActivity. */
public class ShareAndPullDialogTest extends AppTestSupport {
    /**
     * Two image paths, so each dialog's pager must hold exactly two pages.
     */
    private static final String QR = "[\"/qr/1.png\", \"/qr/2.png\"]";

    /**
     * Reads the first item of the clipboard's current clip; it throws if nothing was copied.
     */
    private static String clip() {
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** Waits for the dialog's QR images and returns the first page's image. */
    private static View firstImage(Dialog dialog) {
        // The pager is taken as the banner view's first child.
        ViewPager pager = (ViewPager) ((ViewGroup) dialog.findViewById(R.id.banner)).getChildAt(0);
        // The images come from a request, so the test waits until the pager has an adapter and a
        // page laid out.
        waitFor(() -> pager.getAdapter() != null && pager.getChildCount() > 0);
        assertEquals(2, pager.getAdapter().getCount());
        return pager.getChildAt(0);
    }

    /**
     * Saving shows a ProgressDialog with a fixed title; the test waits until it closes, meaning
     * the save has finished.
     */
    private static void awaitSaveDialog() {
        Dialog saving = ShadowDialog.getLatestDialog();
        assertTrue(saving instanceof ProgressDialog);
        assertEquals("保存图片", shadowOf(saving).getTitle().toString());
        waitFor(() -> !saving.isShowing());
    }

    /**
     * Clicks the button and returns the newest dialog, which must be showing.
     */
    private static Dialog open(Activity activity, View button) {
        button.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void inviteTabSharesCopiesAndSavesAfterPermission() {
        signIn("5", "[2]", false);
        serve("{\"/v2/qrcode/share/app\": " + QR + "}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tab bar's third child is the row of tabs; its second tab is the one whose fragment
        // is tagged bottomtabbar:1.
        ViewGroup tabRow = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tabbar)).getChildAt(2);
        tabRow.getChildAt(1).performClick();
        settle();
        View tab = main.getSupportFragmentManager().findFragmentByTag("bottomtabbar:1").getView();

        Dialog dialog = open(main, tab.findViewById(R.id.invent_dialog_btn));
        View image = firstImage(dialog);
        assertTrue(awaitRequest("/v2/qrcode/share/app").auth.startsWith("Bearer "));
        // Permission is not granted yet, so the long press asks for storage permission instead of
        // saving.
        image.performLongClick();
        settle();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // The permission is granted before the result is delivered, so the save that follows finds
        // it really held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answerPermission(main, PackageManager.PERMISSION_GRANTED);
        awaitSaveDialog();

        dialog.findViewById(R.id.share_link_btn).performClick();
        // The copied link carries the uid 5 from signIn as pid; its host differs from the one in
        // the test whose user has no roles.
        assertEquals("https://web.adtask.example/share.html?pid=5", clip());
        assertEquals("分享链接已复制", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        // No WeChat here: sharing hands over to WXUtils.shareWeb, which sends nothing, and the dialog closes.
        dialog = open(main, tab.findViewById(R.id.invent_dialog_btn));
        dialog.findViewById(R.id.share_friend_btn).performClick();
        assertFalse(dialog.isShowing());
    }

    /**
     * Delivers a permission answer straight to the permission library's request fragment, found by
     * its tag.
     */
    private static void answerPermission(FragmentActivity activity, int result) {
        Fragment asker = activity.getSupportFragmentManager().findFragmentByTag("com.hjq.permissions.request");
        asker.onRequestPermissionsResult(0x4d2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{result});
        settle();
    }

    @Test
    public void inventActivityDeniedPermissionOpensSettings() {
        signIn("5", "[]", false);
        serve("{\"/v2/qrcode/share/app\": " + QR + "}");
        InventActivity activity = Robolectric.buildActivity(InventActivity.class).setup().get();
        Dialog dialog = open(activity, activity.findViewById(R.id.invent_dialog_btn));
        firstImage(dialog).performLongClick();
        settle();
        // A denied answer shows a toast and opens the app's details settings, started from the
        // application context.
        answerPermission(activity, PackageManager.PERMISSION_DENIED);
        assertEquals("没有保存相册权限", ShadowToast.getTextOfLatestToast());
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        dialog.findViewById(R.id.share_link_btn).performClick();
        assertEquals("https://web.site.example/share.html?pid=5", clip());
        dialog = open(activity, activity.findViewById(R.id.invent_dialog_btn));
        // Tapping the dialog's container closes it.
        dialog.findViewById(R.id.dialog_container).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void introCopiesPullLinkAndPullDialogSharesAndSaves() {
        signIn("7", "[]", false);
        serve("{\"/v2/qrcode/trade/pull\": " + QR + "}");
        // Permission is granted before the page opens, so the long press saves at once without
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IntrolActivity activity = Robolectric.buildActivity(IntrolActivity.class).setup().get();
        activity.findViewById(R.id.copy_btn).performClick();
        // The intro page's own copy button copies a link holding the uid 7.
        assertEquals("https://web.site.example/#pull?pull_uid=7", clip());
        assertEquals("分享链接已复制,请在浏览器中打开", ShadowToast.getTextOfLatestToast());

        Dialog dialog = open(activity, activity.findViewById(R.id.share_wx_btn));
        assertTrue(dialog instanceof PullDialog);
        firstImage(dialog).performLongClick();
        awaitSaveDialog();
        dialog.findViewById(R.id.share_timeline_btn).performClick();
        assertFalse(dialog.isShowing());
        dialog = open(activity, activity.findViewById(R.id.share_wx_btn));
        dialog.findViewById(R.id.share_link_btn).performClick();
        assertEquals("分享链接已复制", ShadowToast.getTextOfLatestToast());
        assertEquals("https://web.site.example/#pull?pull_uid=7", clip());

        // The QR path now answers code 500, so opening the dialog again must show that message as
        // a toast.
        server.put("/v2/qrcode/trade/pull", "{\"code\": 500, \"msg\": \"二维码生成失败\"}");
        open(activity, activity.findViewById(R.id.share_wx_btn));
        waitFor(() -> "二维码生成失败".equals(ShadowToast.getTextOfLatestToast()));
    }
}
