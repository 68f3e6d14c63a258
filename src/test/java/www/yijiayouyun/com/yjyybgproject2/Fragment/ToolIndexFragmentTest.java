/*
 * Drives the tool activity's first tab, its script list, against the stubbed backend. open()
 * serves the given paths, signs in and builds ToolMainActivity. It then waits for at least two
 * article-list requests, an open/status request and more than one row. The list puts a fixed
 * welcome row ahead of the served scripts, so positions shift by one and row(n) is script n.
 * Helpers read rows and titles through adapter-built views, and awaitNth() returns the newest
 * request once n were sent.
 */
package www.yijiayouyun.com.yjyybgproject2.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.liaoinstan.springview.widget.SpringView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubs.backend.BackendStub;
import www.yijiayouyun.com.yjyybgproject2.Activity.MainActivity;
import www.yijiayouyun.com.yjyybgproject2.Activity.TiciActivity;
import www.yijiayouyun.com.yjyybgproject2.Activity.ToolMainActivity;
import www.yijiayouyun.com.yjyybgproject2.AppTestSupport;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.Service.FloatingService;

/** The tool's 首页 tab: the script list, its search, paging, delete, the task-app button and the teleprompter start. */
public class ToolIndexFragmentTest extends AppTestSupport {
    private ActivityController<ToolMainActivity> tool;

    /**
     * Each script gets an id, name and content numbered from 1, and all share the same
     * create_time.
     */
    private static String scripts(int count) {
        JSONArray list = new JSONArray();
        for (int i = 1; i <= count; i++) {
            list.add(JSON.parseObject("{\"id\":" + i + ",\"name\":\"台本" + i + "\",\"content\":\"内容" + i
                    + "\",\"create_time\":1700000000}"));
        }
        return list.toJSONString();
    }

    private void open(String data) {
        serve(data);
        signIn("7", "[]", false);
        tool = Robolectric.buildActivity(ToolMainActivity.class).setup();
        waitFor(() -> requests("/v1/article/list").size() >= 2 && !requests("/v1/open/status").isEmpty());
        // More than one row means at least one script arrived besides the welcome row.
        waitFor(() -> count() > 1);
    }

    private int count() {
        return ((ListView) tool.get().findViewById(R.id.listview)).getAdapter().getCount();
    }

    private BackendStub.Request awaitNth(String path, int n) {
        waitFor(() -> requests(path).size() >= n);
        settle();
        List<BackendStub.Request> found = requests(path);
        // Returns the newest request, which is the nth only if nothing else was sent meanwhile.
        return found.get(found.size() - 1);
    }

    private View row(int position) {
        ListView list = tool.get().findViewById(R.id.listview);
        // A null convertView yields a freshly bound row, so clicks reach the adapter's listeners.
        return list.getAdapter().getView(position, null, list);
    }

    private List<String> titles() {
        ListAdapter adapter = ((ListView) tool.get().findViewById(R.id.listview)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.tv_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void listSearchesPagesAndKeepsNoDuplicatesAfterComingBack() {
        open("{\"/v1/article/list\":" + scripts(12) + ",\"/v1/open/status\":true}");
        BackendStub.Request first = requests("/v1/article/list").get(0);
        JSONObject body = JSON.parseObject(first.body);
        assertEquals(1, body.getIntValue("page"));
        assertEquals(10, body.getIntValue("limit"));
        // The first request sends page 1, limit 10 and an empty keyword, authorised with the
        // signed-in user's JWT.
        assertEquals("", body.getString("keyword"));
        assertEquals("Bearer " + jwt("7", "[]", false, FAR_FUTURE), first.auth);
        List<String> titles = titles();
        // 12 served scripts give 11 rows: the welcome row plus the first page of 10.
        assertEquals(11, titles.size());
        assertEquals("欢迎使用抖米提词", titles.get(0));
        assertEquals("台本1", titles.get(1));
        // The welcome row hides its more button, which on script rows opens the delete dialog.
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.more_btn).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.more_btn).getVisibility());
        // With open/status true the task-app button appears, and a click on it opens MainActivity.
        waitFor(() -> tool.get().findViewById(R.id.go_app_btn).getVisibility() == View.VISIBLE);
        tool.get().findViewById(R.id.go_app_btn).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(tool.get()).getNextStartedActivity().getComponent().getClassName());

        SpringView spring = tool.get().findViewById(R.id.springView);
        spring.callLoadmore();
        // Page 2 adds the 2 remaining scripts, giving 13 rows with 台本12 last at index 12.
        assertEquals(2, JSON.parseObject(awaitNth("/v1/article/list", 3).body).getIntValue("page"));
        waitFor(() -> count() == 13);
        assertEquals(13, titles().size());
        assertEquals("台本12", titles().get(12));
        // Page 2 held 2 scripts, fewer than the limit of 10, so another load-more sends nothing
        // and the request count stays at 3.
        spring.callLoadmore();
        settle();
        assertEquals("a short page ends the paging", 3, requests("/v1/article/list").size());

        // Coming back through the lifecycle reloads page 1. The distinct check catches rows
        // appended on top of the old ones, and the welcome row must still lead.
        tool.pause().stop().restart().start().resume();
        assertEquals(1, JSON.parseObject(awaitNth("/v1/article/list", 4).body).getIntValue("page"));
        waitFor(() -> count() != 13);
        titles = titles();
        Set<String> distinct = new HashSet<>(titles);
        assertEquals("no row twice after coming back: " + titles, titles.size(), distinct.size());
        assertEquals("欢迎使用抖米提词", titles.get(0));

        EditText search = tool.get().findViewById(R.id.search_input);
        // A search sends its keyword together with page 1.
        search.setText("带货");
        tool.get().findViewById(R.id.search_btn).performClick();
        body = JSON.parseObject(awaitNth("/v1/article/list", 5).body);
        assertEquals("带货", body.getString("keyword"));
        assertEquals(1, body.getIntValue("page"));
    }

    @Test
    public void deleteAsksThenRemovesTheRow() {
        // With open/status false the task-app button stays gone. 3 scripts give 4 rows, and row 2
        // is 台本2 with id 2.
        open("{\"/v1/article/list\":" + scripts(3) + ",\"/v1/open/status\":false}");
        assertEquals(View.GONE, tool.get().findViewById(R.id.go_app_btn).getVisibility());
        row(2).findViewById(R.id.more_btn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要删除该项吗?", shadowOf(confirm).getMessage().toString());
        // Cancelling the dialog sends no delete request.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue(requests("/v1/article/del").isEmpty());

        row(2).findViewById(R.id.more_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming sends id 2 and removes the row locally, leaving the welcome row, 台本1 and 台本3.
        assertEquals(2, JSON.parseObject(awaitRequest("/v1/article/del").body).getIntValue("id"));
        waitFor(() -> count() == 3);
        assertEquals("已删除", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("欢迎使用抖米提词", "台本1", "台本3"), titles());

        // A code 400 answer shows its msg in a toast and removes no row.
        server.put("/v1/article/del", "{\"code\":400,\"msg\":\"无权删除\"}");
        row(1).findViewById(R.id.more_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitNth("/v1/article/del", 2);
        waitFor(() -> "无权删除".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, titles().size());
    }

    @Test
    public void rowsOpenTheEditorWithTheirScript() {
        // No open/status answer is served here. Row 2 is the second script.
        open("{\"/v1/article/list\":" + scripts(2) + "}");
        row(2).findViewById(R.id.go_tici_btn).performClick();
        Intent edit = shadowOf(tool.get()).getNextStartedActivity();
        assertEquals(TiciActivity.class.getName(), edit.getComponent().getClassName());
        // The editor receives the script's id as a string plus its name and content. The welcome
        // row opens the editor with no id extra.
        assertEquals("2", edit.getStringExtra("id"));
        assertEquals("台本2", edit.getStringExtra("name"));
        assertEquals("内容2", edit.getStringExtra("content"));
        row(0).findViewById(R.id.go_tici_btn).performClick();
        assertFalse(shadowOf(tool.get()).getNextStartedActivity().hasExtra("id"));
    }

    @Test
    public void teleprompterFromARowNeedsTheOverlayPermission() {
        open("{\"/v1/article/list\":" + scripts(2) + "}");
        // Without overlay permission the start button shows a toast, opens the overlay-permission
        // settings for this package, and starts no service.
        ShadowSettings.setCanDrawOverlays(false);
        row(1).findViewById(R.id.start_tici_btn).performClick();
        assertEquals("当前无权限，请授权", ShadowToast.getTextOfLatestToast());
        Intent settings = shadowOf(tool.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:" + RuntimeEnvironment.getApplication().getPackageName(), settings.getDataString());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // With permission granted, the button starts FloatingService with the row's name and
        // content. The array extra has 3 entries, as many as the rows shown here.
        ShadowSettings.setCanDrawOverlays(true);
        row(1).findViewById(R.id.start_tici_btn).performClick();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FloatingService.class.getName(), start.getComponent().getClassName());
        assertEquals("台本1", start.getStringExtra("name"));
        assertEquals("内容1", start.getStringExtra("content"));
        assertEquals(3, ((List<?>) start.getSerializableExtra("array")).size());
    }
}
