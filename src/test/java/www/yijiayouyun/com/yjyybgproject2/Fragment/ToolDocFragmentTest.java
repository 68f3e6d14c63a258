/*
 * Drives the tool activity's doc tab against the stubbed backend. open() serves numbered docs on
 * /v1/doc/list and signs in, optionally as admin, with an admin token stored under
 * admin_access_token. It then switches tabs by clicking the parent of the view labelled with the
 * tab's title, and waits for the second list request and the first page of rows. awaitNth()
 * returns the newest request once at least n were sent. row() builds a fresh row from the adapter,
 * and contents() reads every row's text, so assertions see exactly what the adapter would show.
 */
package www.yijiayouyun.com.yjyybgproject2.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import stubs.backend.BackendStub;
import www.yijiayouyun.com.yjyybgproject2.Activity.AdminDocActivity;
import www.yijiayouyun.com.yjyybgproject2.Activity.ToolMainActivity;
import www.yijiayouyun.com.yjyybgproject2.AppTestSupport;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.SPUtil;

/** The tool's 文案 tab: the copy library's list, search, paging and copy, and the admin's delete and edit. */
public class ToolDocFragmentTest extends AppTestSupport {
    private ActivityController<ToolMainActivity> tool;

    private void open(int docs, boolean admin) {
        JSONArray list = new JSONArray();
        for (int i = 1; i <= docs; i++) {
            list.add(JSON.parseObject("{\"id\":" + i + ",\"content\":\"文案" + i + "\"}"));
        }
        serve("{\"/v1/doc/list\":" + list.toJSONString() + "}");
        signIn("7", "[]", admin);
        SPUtil.putString("admin_access_token", "admin-token", RuntimeEnvironment.getApplication());
        tool = Robolectric.buildActivity(ToolMainActivity.class).setup();
        ArrayList<View> tabs = new ArrayList<>();
        tool.get().getWindow().getDecorView().findViewsWithText(tabs, "文案", View.FIND_VIEWS_WITH_TEXT);
        ((View) tabs.get(0).getParent()).performClick();
        // Rows are checked only after two list requests went out. Only 10 docs fit a page, so the
        // wait uses min(docs, 10): 12 docs give 10 rows, while 3 give 3.
        awaitNth("/v1/doc/list", 2);
        waitFor(() -> list().getAdapter().getCount() == Math.min(docs, 10));
    }

    private BackendStub.Request awaitNth(String path, int n) {
        waitFor(() -> requests(path).size() >= n);
        settle();
        List<BackendStub.Request> found = requests(path);
        // Returns the last request, which is the nth only if no further one arrived, so callers
        // pass the count their preceding action should reach.
        return found.get(found.size() - 1);
    }

    private ListView list() {
        return tool.get().findViewById(R.id.listview);
    }

    private View row(int position) {
        // Passing null as convertView makes the adapter build and bind a new row each time, so
        // clicks reach the listeners it sets on that view.
        return list().getAdapter().getView(position, null, list());
    }

    private List<String> contents() {
        ListAdapter adapter = list().getAdapter();
        List<String> contents = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            contents.add(((TextView) row(i).findViewById(R.id.tv_content)).getText().toString());
        }
        return contents;
    }

    @Test
    public void listSearchesPagesAndCopies() {
        open(12, false);
        BackendStub.Request first = requests("/v1/doc/list").get(0);
        JSONObject body = JSON.parseObject(first.body);
        assertEquals(1, body.getIntValue("page"));
        assertEquals(10, body.getIntValue("limit"));
        assertEquals("Bearer " + jwt("7", "[]", false, FAR_FUTURE), first.auth);
        assertEquals(10, contents().size());
        assertEquals("文案1", contents().get(0));

        // Position 2 holds the third doc, so its copy button must put 文案3 on the clipboard and
        // confirm with a toast.
        row(2).findViewById(R.id.more_btn).performClick();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("文案3", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("文案已复制", ShadowToast.getTextOfLatestToast());

        // For a non-admin the delete button stays hidden and the edit button starts no activity.
        assertEquals(View.GONE, row(2).findViewById(R.id.delete_btn).getVisibility());
        row(2).findViewById(R.id.go_tici_btn).performClick();
        assertNull("a non-admin edits nothing", shadowOf(tool.get()).getNextStartedActivity());

        SpringView spring = tool.get().findViewById(R.id.springView);
        spring.callLoadmore();
        // Load-more sends page 2 as the third list request, and the 2 remaining docs bring the
        // list to 12.
        assertEquals(2, JSON.parseObject(awaitNth("/v1/doc/list", 3).body).getIntValue("page"));
        waitFor(() -> list().getAdapter().getCount() == 12);
        // Pause, stop, restart and resume make the tab reload page 1. Waiting for the count to
        // leave 12 shows the reload landed. The distinct check catches rows appended a second time
        // instead of replaced.
        tool.pause().stop().restart().start().resume();
        assertEquals(1, JSON.parseObject(awaitNth("/v1/doc/list", 4).body).getIntValue("page"));
        waitFor(() -> list().getAdapter().getCount() != 12);
        List<String> contents = contents();
        assertEquals("no row twice after coming back: " + contents, contents.size(), new HashSet<>(contents).size());

        ((EditText) tool.get().findViewById(R.id.search_input)).setText("开场");
        tool.get().findViewById(R.id.search_btn).performClick();
        body = JSON.parseObject(awaitNth("/v1/doc/list", 5).body);
        assertEquals("开场", body.getString("keyword"));
        assertEquals(1, body.getIntValue("page"));
    }

    @Test
    public void adminDeletesAndEdits() {
        // Three docs as admin, so row 1 holds the doc with id 2.
        open(3, true);
        View second = row(1);
        assertEquals(View.VISIBLE, second.findViewById(R.id.delete_btn).getVisibility());
        second.findViewById(R.id.delete_btn).performClick();
        // Confirming sends the delete with the stored admin token rather than the user's JWT. The
        // row leaves the adapter without a reload, and the other rows keep their order.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BackendStub.Request delete = awaitRequest("/v1/doc/del");
        assertEquals(2, JSON.parseObject(delete.body).getIntValue("id"));
        assertEquals("Bearer admin-token", delete.auth);
        waitFor(() -> list().getAdapter().getCount() == 2);
        assertEquals("已删除", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("文案1", "文案3"), contents());

        // After the delete, row 1 is doc 3. The recorded edit intent is replayed into a built
        // AdminDocActivity, which must show that doc's content.
        row(1).findViewById(R.id.go_tici_btn).performClick();
        Intent edit = shadowOf(tool.get()).getNextStartedActivity();
        assertEquals(AdminDocActivity.class.getName(), edit.getComponent().getClassName());
        AdminDocActivity editor = Robolectric.buildActivity(AdminDocActivity.class, edit).setup().get();
        EditText content = editor.findViewById(R.id.ed_content);
        assertEquals("文案3", content.getText().toString());
        // An empty save is stopped inside the editor with a toast and sends no request.
        content.setText("");
        editor.findViewById(R.id.save_btn).performClick();
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        settle();
        assertTrue(requests("/v1/doc/save").isEmpty());

        // A 403 answer shows its msg in a toast and keeps the editor open.
        server.put("/v1/doc/save", "{\"code\":403,\"msg\":\"无权限\"}");
        content.setText("新文案");
        editor.findViewById(R.id.save_btn).performClick();
        BackendStub.Request save = awaitRequest("/v1/doc/save");
        JSONObject body = JSON.parseObject(save.body);
        assertEquals(3, body.getIntValue("id"));
        assertEquals("新文案", body.getString("content"));
        assertEquals("Bearer admin-token", save.auth);
        waitFor(() -> "无权限".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(editor.isFinishing());

        // A literal null body counts as success, so the editor finishes and shows the success
        // toast.
        server.put("/v1/doc/save", "null");
        editor.findViewById(R.id.save_btn).performClick();
        awaitNth("/v1/doc/save", 2);
        waitFor(editor::isFinishing);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
    }
}
