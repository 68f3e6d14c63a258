/*
 * Drives the admin splash ad order list in Robolectric against a backend stub. It covers the first
 * list request, the row contents for two orders, the image and look actions, and the stop and
 * delete buttons, which both sit behind a confirmation dialog. confirm first cancels the dialog to
 * prove that cancelling sends nothing, then confirms and returns the request. The second test
 * shows that an order with no tasks hides its stop button and deletes by its own order id.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.BackendStub;
import www.yijiayouyun.com.yjyybgproject2.AppTestSupport;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.SPUtil;

/** The admin's splash ad orders: the list by status, 上架/下架 and 删除 after confirmation. */
public class AdminSplashListTest extends AppTestSupport {
    /**
     * '#' is replaced by the order number and '%' by the task's status, so order 1's task id is
     * 31, which the look and toggle checks expect.
     */
    private static final String SPLASH = "{\"id\":#,\"name\":\"开屏#\",\"status\":2,\"total_pay\":990,\"sn\":\"S#\",\"create_time\":1600000000,"
            + "\"user\":{\"id\":9,\"wx_nick_name\":\"店主\"},\"config\":{\"view_num\":100},"
            + "\"matter\":{\"config\":{\"scheme_path\":\"snssdk1128://aweme/detail/1\",\"file_path\":\"/splash#.png\"}},"
            + "\"task_list\":[{\"id\":3#,\"status\":%,\"done_num\":40,\"do_num\":100,\"config\":{\"need_view\":true}}]}";

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Waits for at least n requests to the path and settles so the answer is handled, then returns
     * the n-th request, counting from 1.
     */
    private BackendStub.Request nth(String path, int n) {
        waitFor(() -> requests(path).size() >= n);
        settle();
        return requests(path).get(n - 1);
    }

    /** Taps the button and cancels (nothing is sent), then taps it again and confirms. */
    private BackendStub.Request confirm(View button, String message, String path) {
        button.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        // Cancelling must leave the path without any request, so confirm only works for a path
        // that has not been called earlier in the test.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(0, requests(path).size());
        // The dialog shown by the second tap is looked up again as the latest one before it is
        // confirmed.
        button.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return nth(path, 1);
    }

    @Test
    public void listsSplashOrdersTogglesAndDeletesAfterConfirmation() throws Exception {
        // Order 1's task has status 2 and order 2's task has status 1; the stop button is expected
        // to read 上架 and 下架 respectively.
        serve("{\"/v1/trade/list\":[" + SPLASH.replace("#", "1").replace("%", "2") + "," + SPLASH.replace("#", "2").replace("%", "1") + "]}");
        SPUtil.putString("admin_access_token", "adm", RuntimeEnvironment.getApplication());
        AdminSplashListActivity activity = Robolectric.buildActivity(AdminSplashListActivity.class).setup().get();
        assertEquals("开屏广告管理", text(activity.getWindow().getDecorView(), R.id.tv_nav_title));
        BackendStub.Request first = awaitRequest("/v1/trade/list");
        assertEquals("Bearer adm", first.auth);
        JSONObject body = new JSONObject(first.body);
        assertEquals(3, body.getInt("type"));
        assertEquals(2, body.getInt("status"));
        assertEquals(1, body.getInt("page"));
        ListView list = activity.findViewById(R.id.listview);
        waitFor(() -> list.getAdapter().getCount() == 2);

        View row = list.getAdapter().getView(0, null, list);
        assertEquals("开屏1", text(row, R.id.tv_task_name));
        // Order status 2 is expected to read 待完成.
        assertEquals("待完成", text(row, R.id.tv_status));
        assertEquals("上架", text(row, R.id.tv_order_stop_btn));
        assertEquals("下架", text(list.getAdapter().getView(1, null, list), R.id.tv_order_stop_btn));
        LinearLayout items = row.findViewById(R.id.order_item_container);
        View item = items.getChildAt(0);
        assertEquals("开屏广告", text(item, R.id.tv_item_title));
        assertEquals("已完成：40", text(item, R.id.tv_done_num));
        View photo = activity.findViewById(R.id.photo_view);
        // Tapping the item image opens the shared photo view.
        item.findViewById(R.id.iv_item_img).performClick();
        assertEquals(View.VISIBLE, photo.getVisibility());
        item.findViewById(R.id.tv_look_btn).performClick();
        // The look button passes the task's id, 31, not the order's id 1.
        assertEquals(31, shadowOf(activity).getNextStartedActivity().getIntExtra("task_id", 0));

        // Stop acts on the task: the toggle body carries task id 31, and success reloads the list
        // as its second request.
        BackendStub.Request toggle = confirm(row.findViewById(R.id.tv_order_stop_btn), "确定要对该广告操作吗?", "/v1/task/toggle");
        assertEquals("Bearer adm", toggle.auth);
        assertEquals(31, new JSONObject(toggle.body).getInt("id"));
        waitFor(() -> "设置成功".equals(ShadowToast.getTextOfLatestToast()));
        nth("/v1/trade/list", 2);

        // A code 500 answer to delete must surface its msg as a toast.
        server.put("/v1/trade/del", "{\"code\":500,\"msg\":\"订单进行中\"}");
        BackendStub.Request del = confirm(row.findViewById(R.id.tv_order_delete_btn), "确定要删除该开屏广告吗?", "/v1/trade/del");
        // Delete acts on the order and sends id 1.
        assertEquals(1, new JSONObject(del.body).getInt("id"));
        waitFor(() -> "订单进行中".equals(ShadowToast.getTextOfLatestToast()));

        ((RadioButton) activity.findViewById(R.id.rb_3)).setChecked(true);
        assertEquals(3, new JSONObject(nth("/v1/trade/list", 3).body).getInt("status"));
    }

    @Test
    public void rowOfAnOrderWithoutTasksDeletesItsOwnOrder() throws Exception {
        // Row 1's task gets status 1. For row 2, the greedy pattern replaces everything from
        // task_list up to the last ']', which closes its task array. That leaves an empty list and
        // no '%' behind.
        serve("{\"/v1/trade/list\":[" + SPLASH.replace("#", "1").replace("%", "1") + ","
                + SPLASH.replace("#", "2").replaceAll("\"task_list\":\\[.*]", "\"task_list\":[]") + "]}");
        SPUtil.putString("admin_access_token", "adm", RuntimeEnvironment.getApplication());
        AdminSplashListActivity activity = Robolectric.buildActivity(AdminSplashListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listview);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Row 0's view is passed in as the recycled view, so row 2 must hide the stop button even
        // when it is bound over a row that showed one.
        View row = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
        assertEquals("开屏2", text(row, R.id.tv_task_name));
        assertEquals(View.GONE, row.findViewById(R.id.tv_order_stop_btn).getVisibility());
        BackendStub.Request del = confirm(row.findViewById(R.id.tv_order_delete_btn), "确定要删除该开屏广告吗?", "/v1/trade/del");
        // With no task to act on, delete still sends the order's own id, 2.
        assertEquals(2, new JSONObject(del.body).getInt("id"));
    }
}
