/*
 * Exercises the order list, the order detail and the task log screens against a stubbed backend.
 * The list screen asks once per status tab. The stub returns the same three ORDERS to every
 * request, so the unpaid tab's fragment holds all three rows, and each row stands for a different
 * case: an unpaid order, a finished order and a splash ad. Rows come from calling the list
 * adapter's getView directly rather than from scrolling. The second test follows an order into its
 * detail and then its task log, and each screen is opened from the intent that the previous click
 * queued.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import stubs.backend.BackendStub;
import www.yijiayouyun.com.yjyybgproject2.AppTestSupport;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.SPUtil;
import www.yijiayouyun.com.yjyybgproject2.utils.TabNav;

/** My orders: the three tabs, order rows, paying again, the order detail and its task log with the appeal. */
public class OrderListActivityTest extends AppTestSupport {

    /**
     * Order 11 asks for 50 likes and 0 views, so it yields a single item row, and its done count
     * comes from the done_num values 3, 2 and 7. Order 12 has status 3 and carries comment_num as
     * a string. Order 13 is type 3 and has an image file_path.
     */
    private static final String ORDERS = """
            [{"id":11,"sn":"SN11","status":1,"type":1,"create_time":1700000000,"config":{"like_num":50,"view_num":0},
              "matter":{"config":{"scheme_path":"https://v.douyin.com/abc/"}},
              "task_list":[{"config":{"need_like":true},"done_num":3},{"config":{},"done_num":2},{"config":{"need_like":false},"done_num":7}]},
             {"id":12,"sn":"SN12","status":3,"type":1,"create_time":1700000000,"config":{"comment_num":"5"},
              "matter":{"config":{}},"task_list":[{"config":{"need_comment":true},"done_num":5}]},
             {"id":13,"sn":"SN13","status":2,"type":3,"create_time":1700000000,"config":{"view_num":100},
              "matter":{"config":{"file_path":"/ad/s.jpg","scheme_path":"https://example.com/x"}},"task_list":[]}]""";

    @Before
    public void user() {
        signIn("7", "[1]", false);
    }

    /**
     * Asks the adapter for a fresh view with no convert view, so the row reflects the bound data
     * even though the ListView never laid it out.
     */
    private static View row(Fragment page, int position) {
        ListView list = page.getView().findViewById(R.id.order_listview);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void tabsListOrdersByStatusAndPayOrOpenThem() {
        serve("{\"/v1/trade/list\":" + ORDERS + ",\"/v1/trade/wxpay/params\":{\"wxpay_params\":{\"appid\":\"wx1\","
                + "\"partnerid\":\"p\",\"prepayid\":\"pp\",\"package\":\"Sign=WXPay\",\"noncestr\":\"n\",\"timestamp\":\"1\",\"sign\":\"s\"}}}");
        OrderListActivity activity = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        // There is one list request per tab, because each of the three fragments loads when it is
        // created, so the test waits for all three before settling.
        waitFor(() -> requests("/v1/trade/list").size() == 3);
        settle();
        assertEquals("我的订单", text(activity.getWindow().getDecorView(), R.id.tv_nav_title));
        // Each status from 1 to 3 must have been requested with page 1 and limit 10; the order of
        // the three requests is not checked.
        for (int status = 1; status <= 3; status++) {
            final int s = status;
            assertTrue(requests("/v1/trade/list").stream().anyMatch(r -> {
                JSONObject body = JSON.parseObject(r.body);
                return body.getIntValue("status") == s && body.getIntValue("page") == 1 && body.getIntValue("limit") == 10;
            }));
        }
        // Every request carries the stored access token as a Bearer header.
        assertEquals("Bearer " + SPUtil.getString("access_token", "", activity), requests("/v1/trade/list").get(0).auth);

        TabNav tabs = activity.findViewById(R.id.order_tabnav);
        ViewPager pager = activity.findViewById(R.id.order_viewpager);
        assertEquals("待支付", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("进行中", ((TextView) tabs.getChildAt(1)).getText().toString());
        assertEquals("已完成", ((TextView) tabs.getChildAt(2)).getText().toString());
        // Selection works in both directions: a tab click moves the pager, and a pager change
        // selects the matching tab.
        assertTrue(tabs.getChildAt(0).isSelected());
        tabs.getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(1);
        assertTrue(tabs.getChildAt(1).isSelected());

        // Fragments are told apart by the status argument they were created with, not by their
        // position in the fragment manager.
        Fragment unpaid = activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getArguments().getInt("status") == 1).findFirst().get();
        View first = row(unpaid, 0);
        assertEquals("抖音业务", text(first, R.id.order_name));
        assertEquals("订单编号：SN11", text(first, R.id.tv_order_sn));
        // create_time is in seconds, so the expected text multiplies it by 1000 and formats it in
        // the default time zone.
        assertEquals("下单时间：" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1700000000000L)),
                text(first, R.id.tv_order_createtime));
        LinearLayout items = first.findViewById(R.id.order_item_container);
        // Only the like item appears because view_num is 0. Its done count of 5 is 3 + 2, from the
        // task with need_like true and the task with no need_like; the 7 from the task with
        // need_like false is left out.
        assertEquals(1, items.getChildCount());
        assertEquals("真人点赞（带截图）", text(items.getChildAt(0), R.id.tv_item_title));
        assertEquals("数量：50个", text(items.getChildAt(0), R.id.tv_item_count));
        assertEquals("已完成：5", text(items.getChildAt(0), R.id.tv_done_num));

        // Paying again sends only the order id to the pay-params endpoint.
        first.findViewById(R.id.tv_order_pay_btn).performClick();
        assertEquals("{\"id\":11}", awaitRequest("/v1/trade/wxpay/params").body);
        // For this unpaid order, the detail button opens the matter's scheme_path as a view intent
        // through the application instead of opening the detail screen.
        first.findViewById(R.id.tv_order_detail_btn).performClick();
        Intent video = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://v.douyin.com/abc/", video.getDataString());

        View done = row(unpaid, 1);
        // Status 3 hides the pay button, and the detail button opens OrderDetailActivity with the
        // order id passed as order_id.
        assertEquals(View.GONE, done.findViewById(R.id.tv_order_pay_btn).getVisibility());
        assertEquals("已完成：5", text(((LinearLayout) done.findViewById(R.id.order_item_container)).getChildAt(0), R.id.tv_done_num));
        done.findViewById(R.id.tv_order_detail_btn).performClick();
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(12, detail.getIntExtra("order_id", 0));

        View splash = row(unpaid, 2);
        assertEquals("开屏广告", text(splash, R.id.order_name));
        View item = ((LinearLayout) splash.findViewById(R.id.order_item_container)).getChildAt(0);
        assertEquals("开屏广告", text(item, R.id.tv_item_title));
        assertEquals("数量：100个", text(item, R.id.tv_item_count));
        // The photo viewer belongs to the fragment's view, not to the row: tapping the splash
        // image shows it, and tapping the viewer hides it again.
        View photo = unpaid.getView().findViewById(R.id.photo_view);
        item.findViewById(R.id.iv_splash_img).performClick();
        assertEquals(View.VISIBLE, photo.getVisibility());
        photo.performClick();
        assertEquals(View.GONE, photo.getVisibility());
    }

    @Test
    public void detailListsTasksAndTheTaskLogTakesAnAppeal() {
        // Task 31 wants 20 done and the log reports a count of 2, which gives the 18 pending and 2
        // done that the log screen shows.
        serve("""
                {"/v1/trade/tasks":[{"id":31,"do_num":20,"config":{"need_comment":true,"need_like":false}}],
                 "/v1/task/log/list":{"code":200,"msg":"ok","count":2,"data":[{"id":41,"imgs":["/s/1.jpg","/s/2.jpg"]},{"id":42,"imgs":[]}]}}""");
        OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class).putExtra("order_id", 12)).setup().get();
        BackendStub.Request tasks = awaitRequest("/v1/trade/tasks");
        assertEquals("{\"id\":12}", tasks.body);
        assertEquals("Bearer " + SPUtil.getString("access_token", "", detail), tasks.auth);
        ListView list = detail.findViewById(R.id.order_detail_listview);
        View task = list.getAdapter().getView(0, null, list);
        // A task whose config has need_comment true and need_like false is titled 真人评论.
        assertEquals("真人评论", text(task, R.id.tv_task_title));
        task.findViewById(R.id.tv_task_detail_btn).performClick();
        Intent open = shadowOf(detail).getNextStartedActivity();
        assertEquals(OrderTaskDetailActivity.class.getName(), open.getComponent().getClassName());

        // The log screen is built from the very intent that the detail button queued, so the task
        // it shows arrives through that intent.
        OrderTaskDetailActivity log = Robolectric.buildActivity(OrderTaskDetailActivity.class, open).setup().get();
        JSONObject body = JSON.parseObject(awaitRequest("/v1/task/log/list").body);
        // The log request names task 31 from the detail row and starts at page 1.
        assertEquals(31, body.getIntValue("task_id"));
        assertEquals(1, body.getIntValue("page"));
        assertEquals("查看截图", text(log.getWindow().getDecorView(), R.id.tv_nav_title));
        assertEquals("真人评论", text(log.getWindow().getDecorView(), R.id.tv_task_log_title));
        assertEquals("待完成：18个", text(log.getWindow().getDecorView(), R.id.tv_task_log_daiwancheng_count));
        assertEquals("已完成：2个", text(log.getWindow().getDecorView(), R.id.tv_task_log_yiwancheng_count));
        ListView logs = log.findViewById(R.id.order_detail_listview);
        assertEquals(2, logs.getAdapter().getCount());
        View entry = logs.getAdapter().getView(0, null, logs);
        // With a count of 2, the first entry's index label reads 2.
        assertEquals("2", text(entry, R.id.tv_index_title));
        LinearLayout shots = entry.findViewById(R.id.hor_scrollview);
        // There is one thumbnail per path in imgs; the second entry has none.
        assertEquals(2, shots.getChildCount());
        View photo = log.findViewById(R.id.photo_view);
        shots.getChildAt(1).performClick();
        assertEquals(View.VISIBLE, photo.getVisibility());
        photo.performClick();
        assertEquals(View.GONE, photo.getVisibility());

        assertEquals("申诉", text(entry, R.id.nopass_btn));
        entry.findViewById(R.id.nopass_btn).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否要对该结果进行申诉?", shadowOf(ask).getMessage().toString());
        // Confirming the appeal posts the log entry's id with status 1 and an empty reason.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JSONObject appeal = JSON.parseObject(awaitRequest("/v1/task/log/demur/save").body);
        assertEquals(41, appeal.getIntValue("id"));
        assertEquals(1, appeal.getIntValue("status"));
        assertEquals("", appeal.getString("reason"));
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
    }
}
