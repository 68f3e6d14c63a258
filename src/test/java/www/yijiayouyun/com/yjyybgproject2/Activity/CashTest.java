/*
 * Covers the cash screens in Robolectric against a backend stub: CashLogActivity's balance and
 * paged log, DrawCashActivity's withdrawal form, and DrawCashLogActivity's list with re-apply.
 * Amounts travel in cents and are shown in yuan with two decimals, so 1234 reads 12.34. Answers
 * arrive asynchronously, so each check waits for the request count on a path and settles before it
 * reads the screen or the last toast. nth relies on those counts growing in request order.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.liaoinstan.springview.widget.SpringView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import www.yijiayouyun.com.yjyybgproject2.AppTestSupport;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.StringUtils;

/** Cash: the balance log, a withdrawal and the withdrawal log with its re-apply. */
public class CashTest extends AppTestSupport {

    /**
     * Passing a null recycled view makes the adapter build a fresh row on each call.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Waits for the n-th request to a path, lets its answer arrive and returns its body. */
    private JSONObject nth(String path, int n) {
        waitFor(() -> requests(path).size() >= n);
        settle();
        return JSON.parseObject(requests(path).get(n - 1).body);
    }

    @Test
    public void cashLogShowsBalancePagesAndOpensWithdraw() {
        signIn("5", "[]", false);
        // Two described entries and nineteen fillers make 21; the first page is expected to show
        // 20, and load-more adds the 21st.
        JSONArray log = new JSONArray();
        log.add(JSON.parseObject("{\"remark\":\"完成任务收益\",\"cash\":100,\"create_time\":1600000000}"));
        // The notice_id of 77 is what lets this row open the message screen.
        log.add(JSON.parseObject("{\"remark\":\"扣款\",\"cash\":-50,\"create_time\":1600000000,\"notice_id\":77}"));
        for (int i = 0; i < 19; i++) {
            log.add(JSON.parseObject("{\"remark\":\"r" + i + "\",\"cash\":1}"));
        }
        JSONObject data = new JSONObject();
        data.put("/v1/user/cash/log/list", log);
        data.put("/v1/user/info", JSON.parseObject("{\"user\":{},\"cash\":1234}"));
        serve(data.toJSONString());
        CashLogActivity activity = Robolectric.buildActivity(CashLogActivity.class).setup().get();
        // The log request carries the user token given by StringUtils.getToken(false).
        assertEquals("Bearer " + StringUtils.getToken(false), awaitRequest("/v1/user/cash/log/list").auth);
        awaitRequest("/v1/user/info");
        assertEquals("12.34", text(activity.getWindow().getDecorView(), R.id.tv_can_cash));
        ListView list = activity.findViewById(R.id.cashlog_listview);
        assertEquals(20, list.getAdapter().getCount());
        assertEquals("完成任务收益", text(row(list, 0), R.id.tv_cash_name));
        // A cash of 100 shows as +1.00, and row 1's -50 as -0.50.
        assertEquals("+1.00", text(row(list, 0), R.id.tv_cash));
        View minus = row(list, 1);
        assertEquals("-0.50", text(minus, R.id.tv_cash));
        assertEquals(View.VISIBLE, minus.findViewById(R.id.right_arrow).getVisibility());
        minus.findViewById(R.id.container).performClick();
        Intent notice = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageDetailActivity.class.getName(), notice.getComponent().getClassName());
        assertEquals(77, notice.getIntExtra("id", 0));

        SpringView spring = activity.findViewById(R.id.springView);
        // Load-more asks for page 2 and appends. Refresh asks for page 1 again and replaces the
        // list, which goes back to 20 rows.
        spring.callLoadmore();
        assertEquals(2, nth("/v1/user/cash/log/list", 2).getIntValue("page"));
        assertEquals(21, list.getAdapter().getCount());
        spring.callFresh();
        assertEquals(1, nth("/v1/user/cash/log/list", 3).getIntValue("page"));
        assertEquals(20, list.getAdapter().getCount());

        activity.findViewById(R.id.tixian_btn).performClick();
        assertEquals(DrawCashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cashLogEmptyOrRefused() {
        signIn("5", "[]", false);
        // Only user info is routed, and it answers 401. The log request is still made, the empty
        // view shows, and the 401 msg is toasted.
        serve("{\"/v1/user/info\": {\"code\": 401, \"msg\": \"请重新登录\"}}");
        CashLogActivity activity = Robolectric.buildActivity(CashLogActivity.class).setup().get();
        awaitRequest("/v1/user/cash/log/list");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.none_view).getVisibility());
        waitFor(() -> "请重新登录".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void withdrawSendsCentsAndRefusesEmptyOrTooMuch() {
        signIn("5", "[]", false);
        serve("{\"/v1/user/info\": {\"user\": {}, \"cash\": 5000}}");
        DrawCashActivity activity = Robolectric.buildActivity(DrawCashActivity.class).setup().get();
        awaitRequest("/v1/user/info");
        // 5000 cents available reads 50.00.
        assertEquals("50.00", text(activity.getWindow().getDecorView(), R.id.tv_can_cash));
        EditText amount = activity.findViewById(R.id.ed_draw_cash);
        View draw = activity.findViewById(R.id.draw_btn);
        // An empty amount and 60, which is above the 50 available, are both refused locally, and
        // settling proves that no request followed.
        draw.performClick();
        assertEquals("请输入提现金额", ShadowToast.getTextOfLatestToast());
        amount.setText("60");
        draw.performClick();
        assertEquals("提现金额大于可提现金额", ShadowToast.getTextOfLatestToast());
        settle();
        assertTrue(requests("/v1/user/take/cash/apply").isEmpty());

        server.put("/v1/user/take/cash/apply", "{\"code\":400,\"msg\":\"今日已提现\"}");
        amount.setText("30");
        draw.performClick();
        // Typing 30 sends 3000 cents; a code 400 answer is toasted and keeps the form open.
        assertEquals(3000, JSON.parseObject(awaitRequest("/v1/user/take/cash/apply").body).getIntValue("cash"));
        assertEquals("今日已提现", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // The second click sends the same 30 again; a true answer toasts and finishes the form.
        server.put("/v1/user/take/cash/apply", "true");
        draw.performClick();
        waitFor(() -> requests("/v1/user/take/cash/apply").size() == 2);
        settle();
        assertEquals("已提交申请", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // The nav right button opens the withdrawal log.
        activity.findViewById(R.id.tv_nav_right).performClick();
        assertEquals(DrawCashLogActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withdrawLogListsAndReappliesRejectedRow() {
        signIn("5", "[]", false);
        // Statuses 1, 2 and 3 are expected to read 正在处理, 已打款 and 已拒绝. The rejected row also shows
        // its admin_memo after 理由, along with the re-apply button.
        serve("""
                {"/v1/user/take/cash/list": [
                  {"id": 1, "status": 1, "cash": 1000, "create_time": 1600000000},
                  {"id": 2, "status": 2, "cash": 2000, "create_time": 1600000000},
                  {"id": 3, "status": 3, "cash": 3000, "create_time": 1600000000, "admin_memo": "账号异常"}]}""");
        DrawCashLogActivity activity = Robolectric.buildActivity(DrawCashLogActivity.class).setup().get();
        awaitRequest("/v1/user/take/cash/list");
        ListView list = activity.findViewById(R.id.cashlog_listview);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("正在处理", text(row(list, 0), R.id.tv_status));
        assertEquals("已打款", text(row(list, 1), R.id.tv_status));
        View rejected = row(list, 2);
        assertEquals("已拒绝", text(rejected, R.id.tv_status));
        assertEquals("理由：账号异常", text(rejected, R.id.tv_remark));
        assertEquals("30.00", text(rejected, R.id.tv_cash));
        assertEquals(View.VISIBLE, rejected.findViewById(R.id.apply_again_btn).getVisibility());

        // A refused re-apply is toasted. The accepted one sends the row id 3 and reloads the list
        // as the second list request, which still holds three rows.
        server.put("/v1/user/take/cash/reapply", "{\"code\":400,\"msg\":\"不可重复申请\"}");
        rejected.findViewById(R.id.apply_again_btn).performClick();
        awaitRequest("/v1/user/take/cash/reapply");
        assertEquals("不可重复申请", ShadowToast.getTextOfLatestToast());
        server.put("/v1/user/take/cash/reapply", "true");
        rejected.findViewById(R.id.apply_again_btn).performClick();
        waitFor(() -> requests("/v1/user/take/cash/reapply").size() == 2);
        assertEquals(3, JSON.parseObject(requests("/v1/user/take/cash/reapply").get(1).body).getIntValue("id"));
        waitFor(() -> requests("/v1/user/take/cash/list").size() == 2);
        settle();
        assertEquals("重新申请成功", ShadowToast.getTextOfLatestToast());
        assertEquals(3, list.getAdapter().getCount());

        // The list emptied for the reload lays out empty though the reload fails.
        server.put("/v1/user/take/cash/list", "{\"code\":500,\"msg\":\"系统维护\"}");
        rejected.findViewById(R.id.apply_again_btn).performClick();
        waitFor(() -> "系统维护".equals(ShadowToast.getTextOfLatestToast()));
        // Laying the list out makes its child count follow the adapter, so zero children means the
        // rows were dropped before the failing reload answered.
        list.layout(0, 0, 480, 800);
        assertEquals(0, list.getChildCount());
    }
}
