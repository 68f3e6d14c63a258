/*
 * Checks the script editor's save and teleprompter buttons against a backend stub. Each test signs
 * in, opens the editor with a chosen intent, types into the two fields and clicks a button. Saving
 * must check title, then content, before any request. A new script is sent without an id and the
 * editor closes once saved. An edited script carries its id and stays open when the server
 * refuses. Starting the teleprompter needs the overlay permission first, then non-empty content,
 * and only then starts FloatingService with the text as extras.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import www.yijiayouyun.com.yjyybgproject2.AppTestSupport;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.Service.FloatingService;

/** Writing and editing a script in TiciActivity, and starting the teleprompter from it. */
public class TiciActivityTest extends AppTestSupport {

    /**
     * Signs in before building the activity so it finds a token at setup; the intent's extras
     * decide whether the editor starts empty or filled.
     */
    private TiciActivity open(Intent intent) {
        signIn("7", "[]", false);
        return Robolectric.buildActivity(TiciActivity.class, intent).setup().get();
    }

    /**
     * Overwrites both fields; an empty string is how a test leaves a field blank.
     */
    private static void type(TiciActivity tici, String title, String content) {
        ((EditText) tici.findViewById(R.id.title_input)).setText(title);
        ((EditText) tici.findViewById(R.id.content_input)).setText(content);
    }

    @Test
    public void newScriptIsCheckedThenSavedAndClosed() {
        // An empty data object starts the stub with no route-specific answers, so the save request
        // gets its default reply.
        serve("{}");
        TiciActivity tici = open(new Intent(RuntimeEnvironment.getApplication(), TiciActivity.class));
        // With both fields empty, the title check comes first; the content prompt only shows once
        // a title is present.
        tici.findViewById(R.id.save_btn).performClick();
        assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
        type(tici, "开场白", "");
        tici.findViewById(R.id.save_btn).performClick();
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        // Settling lets any stray background call land before proving that neither refused click
        // reached the save path.
        settle();
        assertTrue(requests("/v1/article/save").isEmpty());

        type(tici, "开场白", "大家好");
        tici.findViewById(R.id.save_btn).performClick();
        var request = awaitRequest("/v1/article/save");
        JSONObject body = JSON.parseObject(request.body);
        assertEquals("开场白", body.getString("name"));
        assertEquals("大家好", body.getString("content"));
        // A script opened without an id extra is saved as new, so the body must carry no id key at
        // all.
        assertFalse(body.containsKey("id"));
        // The token is rebuilt from the same claims signIn used; jwt is deterministic, so the
        // header must match it exactly.
        assertEquals("Bearer " + jwt("7", "[]", false, FAR_FUTURE), request.auth);
        // Closing waits on the save answer, so the success toast is checked only after the
        // activity is finishing.
        waitFor(tici::isFinishing);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editedScriptSendsItsIdAndStaysOnARefusal() {
        // The save route answers with code 400 and a message, which the editor must show as a
        // toast.
        serve("{\"/v1/article/save\":{\"code\":400,\"msg\":\"标题重复\"}}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TiciActivity.class)
                .putExtra("id", "5").putExtra("name", "旧标题").putExtra("content", "旧内容");
        // The id extra arrives as the string "5", but the body's id is read back as the number 5.
        TiciActivity tici = open(intent);
        assertEquals("旧标题", ((EditText) tici.findViewById(R.id.title_input)).getText().toString());
        assertEquals("旧内容", ((EditText) tici.findViewById(R.id.content_input)).getText().toString());
        type(tici, "新标题", "旧内容");
        tici.findViewById(R.id.save_btn).performClick();
        JSONObject body = JSON.parseObject(awaitRequest("/v1/article/save").body);
        assertEquals(5, body.getIntValue("id"));
        assertEquals("新标题", body.getString("name"));
        // The toast comes from the asynchronous answer, so the test waits until some toast exists
        // before checking its text.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("标题重复", ShadowToast.getTextOfLatestToast());
        // After a refusal the editor stays open so the user can change the title.
        assertFalse(tici.isFinishing());
    }

    @Test
    public void teleprompterFromTheEditorNeedsPermissionAndText() {
        TiciActivity tici = open(new Intent(RuntimeEnvironment.getApplication(), TiciActivity.class)
                .putExtra("name", "开场白").putExtra("content", "大家好"));
        // With overlay drawing denied, the click must open the overlay permission screen for this
        // package and start no service.
        ShadowSettings.setCanDrawOverlays(false);
        tici.findViewById(R.id.start_service_btn).performClick();
        assertEquals("当前无权限，请授权", ShadowToast.getTextOfLatestToast());
        Intent settings = shadowOf(tici).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:" + tici.getPackageName(), settings.getDataString());
        assertNull(shadowOf(tici).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        // The permission check passes now, so the empty content is what stops the start.
        type(tici, "开场白", "");
        tici.findViewById(R.id.start_service_btn).performClick();
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(tici).getNextStartedService());

        // With both checks passed, the started service intent carries the title as name and the
        // text as content.
        type(tici, "开场白", "大家好");
        tici.findViewById(R.id.start_service_btn).performClick();
        Intent start = shadowOf(tici).getNextStartedService();
        assertEquals(FloatingService.class.getName(), start.getComponent().getClassName());
        assertEquals("开场白", start.getStringExtra("name"));
        assertEquals("大家好", start.getStringExtra("content"));
    }
}
