/*
 * Walks the splash-ad order screen from the splash screen's edit button to a paid order, against a
 * stubbed backend. The screen is built from the intent that the edit button queued. The test then
 * checks pricing, the pay button's checks in the order the screen makes them, the
 * camera-permission gate in front of the image picker, the upload, and two create attempts, the
 * first refused and the second accepted. The create reply is swapped with server.put between the
 * attempts, and the accepted reply reuses EditAdFragmentTest.PAY.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import www.yijiayouyun.com.yjyybgproject2.AppTestSupport;
import www.yijiayouyun.com.yjyybgproject2.Fragment.EditAdFragmentTest;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.SPUtil;

/** The splash ad order, opened from the splash screen's edit button: price × count, image upload, checks, create and pay. */
public class SplashEditActivityTest extends AppTestSupport {

    private static String pay(Activity activity) {
        // Earlier toasts are cleared first, so the returned text can only come from this click.
        // settle lets any request the click started finish before the toast is read.
        ShadowToast.reset();
        activity.findViewById(R.id.pay_btn).performClick();
        settle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void pricedPickedUploadedCreatedAndPaid() throws Exception {
        signIn("7", "[1]", false);
        SPUtil.putString("is_agree", "1", RuntimeEnvironment.getApplication());
        serve("{\"/v2/trade/item/price\":{\"view\":150},\"/v1/trade/create\":{\"code\":400,\"msg\":\"余额不足\"}}");
        MySplashActivity splash = Robolectric.buildActivity(MySplashActivity.class).setup().get();
        splash.findViewById(R.id.go_splash_edit).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashEditActivity.class.getName(), open.getComponent().getClassName());

        SplashEditActivity activity = Robolectric.buildActivity(SplashEditActivity.class, open).setup().get();
        // The price request asks for matter_type 3, and a view price of 150 shows as 1.50 per
        // view.
        assertEquals("{\"matter_type\":3}", awaitRequest("/v2/trade/item/price").body);
        assertEquals("开屏投放", ((TextView) activity.findViewById(R.id.tv_nav_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.count_container).getVisibility());
        assertEquals("1.50元/次", EditAdFragmentTest.text(activity.getWindow().getDecorView(), R.id.tv_price));
        TextView count = activity.findViewById(R.id.edit_ad_count);
        count.setText("3");
        // The fee is price times count: 3 × 150 = 450, shown as 4.50.
        assertEquals("4.50", EditAdFragmentTest.text(activity.getWindow().getDecorView(), R.id.tv_pay_fee));

        count.setText("");
        // The checks run in order: an empty count, then a count of 0, then a missing image. Each
        // case therefore needs the earlier checks to pass.
        assertEquals("请填写投放次数", pay(activity));
        count.setText("0");
        assertEquals("投放次数必须大于0次", pay(activity));
        count.setText("3");
        assertEquals("请上传广告图片", pay(activity));

        activity.findViewById(R.id.upload_btn).performClick();
        settle();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // The denial is fed straight into the activity's permission callback, which shows a toast
        // and opens this app's details page in settings.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        settle();
        assertEquals("没有读取相册权限", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

        // With the permission granted beforehand, the upload click goes straight to the content
        // picker, started for a result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.findViewById(R.id.upload_btn).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        File picked = new File(activity.getCacheDir(), "ad.jpg");
        Files.write(picked.toPath(), new byte[]{1, 2, 3});
        // Handing back a file URI as the picker result is what starts the upload.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals("multipart", awaitRequest("/v1/upload").body);

        pay(activity);
        awaitRequest("/v1/trade/create");
        // The 400 reply surfaces its msg and leaves the screen open for another try.
        assertEquals("余额不足", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        server.put("/v1/trade/create", "{" + EditAdFragmentTest.PAY + "}");
        pay(activity);
        waitFor(() -> requests("/v1/trade/create").size() == 2);
        settle();
        // The second create request is the accepted one. Its matter and config fields are JSON
        // strings nested inside the body, so each is parsed again.
        JSONObject body = JSON.parseObject(requests("/v1/trade/create").get(1).body);
        assertEquals("广告投放", body.getString("name"));
        JSONObject matter = JSON.parseObject(body.getString("matter"));
        assertEquals(3, matter.getIntValue("type"));
        // The file path is the one the upload gave for ad.jpg, and view_num is the count of 3.
        assertEquals("/uploads/ad.jpg", JSON.parseObject(matter.getString("config")).getString("file_path"));
        assertEquals(3, JSON.parseObject(body.getString("config")).getIntValue("view_num"));
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
