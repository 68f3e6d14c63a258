/*
 * Tests the task screen, which claims a task when it opens and then guides the user through
 * watching, uploading screenshots and submitting. The claim reply sets the reward, the actions
 * needed, the expiry and the video link. The task log id 300 in that reply keys the screenshot
 * paths stored in SPUtil, and it is the id sent on submit and cancel. open builds a fresh activity
 * into the detail field for every claim, so later helpers always act on the newest screen.
 * Requests are counted before each action, so each wait can tell a new request from an old one.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import www.yijiayouyun.com.yjyybgproject2.AppTestSupport;
import www.yijiayouyun.com.yjyybgproject2.Dialog.ExamplePhotoDialog;
import www.yijiayouyun.com.yjyybgproject2.Dialog.TaskDoneDialog;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.SPUtil;
import www.yijiayouyun.com.yjyybgproject2.utils.StringUtils;

/** A task's detail: claiming it, the Douyin jump, screenshot uploads, the signed submit, examples and cancel. */
public class TaskDetailActivityTest extends AppTestSupport {

    /**
     * The application holds the granted permissions, installed packages, broadcasts and stored
     * values, which all outlive any single activity.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private TaskDetailActivity detail;

    @Before
    public void signedIn() {
        signIn("7", "[1]", false);
    }

    private static String claimed() {
        // The expiry is in epoch seconds, 3630 s (one hour and 30 seconds) ahead, so the countdown
        // still begins with 01:00: after the few seconds that setup takes.
        long expire = System.currentTimeMillis() / 1000 + 3630;
        return """
                {"/v1/task/log/save": {"task_log": {"id": 300}, "task": {"id": 11, "config": {"need_view": true, "need_like": "true"}},
                  "task_log_expire_time": %d, "reward": 150,
                  "matter": {"config": {"scheme_path": "snssdk1128://aweme/detail/123"}}}}
                """.formatted(expire);
    }

    private void open(int taskId) {
        // Counting saves first lets open be called several times in one test and still wait for
        // this new screen's claim.
        int saves = requests("/v1/task/log/save").size();
        Intent intent = new Intent(app, TaskDetailActivity.class).putExtra("task_id", taskId);
        detail = Robolectric.buildActivity(TaskDetailActivity.class, intent).setup().get();
        waitFor(() -> requests("/v1/task/log/save").size() > saves);
        settle();
    }

    private String text(int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    private View slot(int position) {
        GridView grid = detail.findViewById(R.id.gridview);
        // Builds the slot's view straight from the adapter with no convert view, so it shows the
        // current data.
        return grid.getAdapter().getView(position, null, grid);
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // A BigInteger over the 16 digest bytes, printed with %032x, keeps leading zeros and gives
        // 32 lowercase hex characters.
        return String.format("%032x", new BigInteger(1, digest));
    }

    private static void assertSigned(JSONObject body) throws Exception {
        String nonce = body.getString("nonce");
        // Both signature fields derive from the nonce alone: md5 is its lowercase hex MD5, and
        // sign is the same digest in upper case.
        assertEquals(md5(nonce), body.getString("md5"));
        assertEquals(md5(nonce).toUpperCase(), body.getString("sign"));
    }

    /** Picks a new image file for the upload slot through the system picker and waits for its upload. */
    private String pickFor(int position) throws Exception {
        // This helper assumes the camera permission is already granted, so the click starts the
        // picker at once.
        slot(position).findViewById(R.id.upload_btn).performClick();
        settle();
        ShadowActivity shadow = shadowOf(detail);
        Intent picker = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        File image = File.createTempFile("shot" + position, ".png");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        int uploads = requests("/v1/upload").size();
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        waitFor(() -> requests("/v1/upload").size() > uploads);
        settle();
        // The expected path is /uploads/ plus the temp file's name, the form the other assertions
        // use for uploaded images.
        return "/uploads/" + image.getName();
    }

    @Test
    public void claimUploadJumpAndSubmit() throws Exception {
        serve(claimed());
        open(11);
        JSONObject save = new JSONObject(requests("/v1/task/log/save").get(0).body);
        assertEquals(11, save.getInt("id"));
        assertSigned(save);
        // The newest broadcast is the notification request for the claimed task 11.
        Intent notify = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("broadcast_msg_shownotification", notify.getAction());
        assertEquals(11, notify.getIntExtra("task_id", 0));
        assertEquals("任务详情", text(R.id.tv_nav_title));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.container).getVisibility());
        // A reward of 150 shows as ¥1.50, and the two actions needed show as 完播 + 点赞, with one
        // slot each.
        assertEquals("¥1.50", text(R.id.tv_task_price));
        assertEquals("完播 + 点赞", text(R.id.tv_task_way));
        assertTrue(text(R.id.tv_rest_time), text(R.id.tv_rest_time).startsWith("剩余时间：01:00:"));
        assertEquals("完播截图", ((TextView) slot(0).findViewById(R.id.tv_img_title)).getText().toString());
        assertEquals("点赞截图", ((TextView) slot(1).findViewById(R.id.tv_img_title)).getText().toString());

        detail.findViewById(R.id.lingqu_btn).performClick();
        // Submitting with no screenshots is refused before any request is sent.
        assertEquals("请上传审核截图", ShadowToast.getTextOfLatestToast());

        slot(0).findViewById(R.id.upload_btn).performClick();
        settle();
        ShadowActivity.PermissionsRequest asked = shadowOf(detail).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Granting the permission alone does not resume the flow; the result callback must be
        // called for the picker to start.
        detail.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
        Intent picker = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        File image = File.createTempFile("shot", ".png");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        shadowOf(detail).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        assertEquals("Bearer " + StringUtils.getToken(false), awaitRequest("/v1/upload").auth);
        String first = "/uploads/" + image.getName();
        GridView grid = detail.findViewById(R.id.gridview);
        assertEquals(first, grid.getAdapter().getItem(0));
        // The slots are stored under the task log id as a JSON array, with an empty string for a
        // slot not yet filled.
        assertEquals("[\"" + first + "\",\"\"]", SPUtil.getString("300", "", app));
        String second = pickFor(1);
        assertEquals(second, grid.getAdapter().getItem(1));

        detail.findViewById(R.id.lingqu_btn).performClick();
        // Even with both screenshots in place, the submit is held back until the video jump has
        // been made.
        assertEquals("请先观看视频，本次操作将影响用户任务发送权重", ShadowToast.getTextOfLatestToast());
        detail.findViewById(R.id.jump_btn).performClick();
        // The jump needs the video app's package to be installed. Installing it through the
        // package manager shadow lets the second click open the scheme link.
        assertEquals("请先安装抖音", ShadowToast.getTextOfLatestToast());
        PackageInfo douyin = new PackageInfo();
        douyin.packageName = "com.ss.android.ugc.aweme";
        shadowOf(app.getPackageManager()).installPackage(douyin);
        detail.findViewById(R.id.jump_btn).performClick();
        Intent video = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("snssdk1128://aweme/detail/123", video.getDataString());

        detail.findViewById(R.id.lingqu_btn).performClick();
        // The submit sends the log id and the two paths in slot order, signed in the same way as
        // the claim.
        JSONObject done = new JSONObject(awaitRequest("/v1/task/log/done").body);
        assertEquals(300, done.getInt("id"));
        JSONArray imgs = done.getJSONArray("imgs");
        assertEquals(first, imgs.getString(0));
        assertEquals(second, imgs.getString(1));
        assertSigned(done);
        Dialog reward = ShadowDialog.getLatestDialog();
        assertTrue(reward instanceof TaskDoneDialog && reward.isShowing());
        assertEquals("1.50", ((TextView) reward.findViewById(R.id.tv_done_reward)).getText().toString());
        assertEquals("元", ((TextView) reward.findViewById(R.id.tv_unit)).getText().toString());
        // After a successful submit, the stored screenshots for log 300 are blanked.
        assertEquals("", SPUtil.getString("300", "", app));
        reward.findViewById(R.id.continue_btn).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storedShotsSubmitRefusedExampleAndCancel() throws Exception {
        serve(claimed());
        // Screenshots stored before opening are loaded into the slots, so this test can submit
        // without picking any.
        SPUtil.putString("300", "[\"/uploads/a.png\",\"/uploads/b.png\"]", app);
        open(11);
        assertEquals("/uploads/a.png", ((GridView) detail.findViewById(R.id.gridview)).getAdapter().getItem(0));
        PackageInfo douyin = new PackageInfo();
        douyin.packageName = "com.ss.android.ugc.aweme";
        shadowOf(app.getPackageManager()).installPackage(douyin);
        // The jump is made first so that the submit reaches the server.
        detail.findViewById(R.id.jump_btn).performClick();
        server.put("/v1/task/log/done", "{\"code\": 400, \"msg\": \"截图不清晰\"}");
        detail.findViewById(R.id.lingqu_btn).performClick();
        awaitRequest("/v1/task/log/done");
        assertEquals("截图不清晰", ShadowToast.getTextOfLatestToast());
        // A refused submit shows the reply's msg and opens no reward dialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof TaskDoneDialog);

        detail.findViewById(R.id.example_btn).performClick();
        Dialog example = ShadowDialog.getLatestDialog();
        assertTrue(example instanceof ExamplePhotoDialog && example.isShowing());
        example.dismiss();

        server.put("/v1/task/log/cancel", "{\"code\": 400, \"msg\": \"不能放弃\"}");
        detail.findViewById(R.id.cancel_task_btn).performClick();
        assertEquals(300, new JSONObject(awaitRequest("/v1/task/log/cancel").body).getInt("id"));
        assertEquals("不能放弃", ShadowToast.getTextOfLatestToast());
        // A refused cancel keeps the screen open; only a 200 reply to cancel finishes it.
        assertFalse(detail.isFinishing());
        server.put("/v1/task/log/cancel", "{\"code\": 200, \"msg\": \"ok\"}");
        detail.findViewById(R.id.cancel_task_btn).performClick();
        waitFor(() -> requests("/v1/task/log/cancel").size() == 2);
        settle();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void claimRefusedOrMoved() {
        serve("{\"/v1/task/log/save\": {\"code\": 101, \"msg\": \"任务已被领完\"}}");
        open(11);
        // Code 101 swaps the task content for none_view, which shows the reply's msg.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.none_view).getVisibility());
        assertEquals("任务已被领完", text(R.id.error_msg));
        assertEquals(View.GONE, detail.findViewById(R.id.container).getVisibility());
        detail.findViewById(R.id.back_home_btn).performClick();
        assertTrue(detail.isFinishing());

        // Code 102 carries an object in msg. Its task_id of 15 opens a new task screen, and this
        // screen finishes.
        server.put("/v1/task/log/save", "{\"code\": 102, \"msg\": {\"task_id\": 15}}");
        open(11);
        Intent moved = shadowOf(detail).getNextStartedActivity();
        assertEquals(TaskDetailActivity.class.getName(), moved.getComponent().getClassName());
        assertEquals(15, moved.getIntExtra("task_id", 0));
        assertTrue(detail.isFinishing());

        // Any other failure code shows its msg but keeps the screen open.
        server.put("/v1/task/log/save", "{\"code\": 500, \"msg\": \"系统繁忙\"}");
        open(11);
        assertEquals("系统繁忙", text(R.id.error_msg));
        assertFalse(detail.isFinishing());
    }
}
