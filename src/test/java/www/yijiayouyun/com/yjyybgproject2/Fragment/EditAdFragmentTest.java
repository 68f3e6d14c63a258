/*
 * Publishes an ad task through MainActivity's 投放任务 tab against the stubbed backend. When the tab
 * opens it loads unit prices, the form totals the cost as counts are typed, and pay either refuses
 * with a toast or posts the task to /v1/trade/create. openTab finds the tab by its label and keeps
 * the form's root view. fill, text and refused are public static so other tests can drive the same
 * form, and fill's values must follow the order of its ids array.
 */
package www.yijiayouyun.com.yjyybgproject2.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import stubs.backend.BackendStub;
import www.yijiayouyun.com.yjyybgproject2.Activity.MainActivity;
import www.yijiayouyun.com.yjyybgproject2.AppTestSupport;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.SPUtil;

/** Publishing an ad task from the task app's 投放任务 tab: prices, total, refusals, create and pay. */
public class EditAdFragmentTest extends AppTestSupport {
    /**
     * A route fragment, spliced between braces by each test. Prices are in cents: view 10 shows as
     * 单价：0.10/个 and adds 0.10 per unit to the total.
     */
    public static final String PRICES = "\"/v2/trade/item/price\":{\"view\":10,\"like\":5,\"comment\":20,\"trans\":8,\"focus\":30}";
    /**
     * Create response carrying WeChat pay parameters; the test checks only the success toast that
     * follows.
     */
    public static final String PAY = "\"wxpay_params\":{\"appid\":\"wx1\",\"partnerid\":\"p\",\"prepayid\":\"pp\","
            + "\"package\":\"Sign=WXPay\",\"noncestr\":\"n\",\"timestamp\":\"1\",\"sign\":\"s\"}";
    /**
     * Expected toast when any count exceeds 1500; it must match the app's text exactly.
     */
    public static final String TOO_MANY = "根据您当前的视频判断，投放数量单次最高为1500，多次投放郊果更佳，感谢您对日进斗米的支持！";

    private View form;

    @Before
    public void user() {
        signIn("7", "[1]", false);
        // Storing the current second as the home dialog time keeps that dialog from opening over
        // the tab.
        SPUtil.putString("home_dialog_timestamp", "" + System.currentTimeMillis() / 1000, RuntimeEnvironment.getApplication());
    }

    private void openTab() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ArrayList<View> found = new ArrayList<>();
        // The click goes to the parent of the view with the label, which is the tab item; if no
        // view has that text, get(0) throws.
        main.getWindow().getDecorView().findViewsWithText(found, "投放任务", View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
        settle();
        // Any field's root view serves as the form, because every id is looked up from there.
        form = main.findViewById(R.id.ed_task_name).getRootView();
    }

    /** Fills the form: name, link, then the counts 完播, 点赞, 评论, 转发, 关注. */
    public static void fill(View form, String... values) {
        // Positions past the given values get empty text, so a short fill also clears counts left
        // over from an earlier one.
        int[] ids = {R.id.ed_task_name, R.id.ed_ad_link, R.id.ed_wanbolv_count, R.id.ed_dianzan_count,
                R.id.ed_pinglun_count, R.id.ed_zhuanfa_count, R.id.ed_fensi_count};
        for (int i = 0; i < ids.length; i++) {
            ((TextView) form.findViewById(ids[i])).setText(i < values.length ? values[i] : "");
        }
    }

    public static String text(View form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    /** Fills the form, presses pay and returns the toast shown. */
    public static String refused(View form, String... values) {
        fill(form, values);
        // Resetting first makes the result null when pressing pay shows no toast, rather than some
        // older toast.
        ShadowToast.reset();
        form.findViewById(R.id.pay_btn).performClick();
        settle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void pricesTotalAndCreateHandsThePayParamsOn() {
        serve("{" + PRICES + ",\"/v1/trade/create\":{" + PAY + "}}");
        openTab();
        BackendStub.Request price = awaitRequest("/v2/trade/item/price");
        // The price request asks for matter type 1 and carries the stored access token as its
        // bearer.
        assertEquals("{\"matter_type\":1}", price.body);
        assertEquals("Bearer " + SPUtil.getString("access_token", "", RuntimeEnvironment.getApplication()), price.auth);
        assertEquals("单价：0.10/个", text(form, R.id.tv_wanbolv_price));
        assertEquals("单价：0.05/个", text(form, R.id.tv_dianzan_price));
        assertEquals("单价：0.20/个", text(form, R.id.tv_pinglun_price));
        assertEquals("单价：0.08/个", text(form, R.id.tv_zhuanfa_price));
        assertEquals("单价：0.30/个", text(form, R.id.tv_fensi_price));

        // Worked total: view empty, like 10 x 0.05 = 0.50, comment 3 x 0.20 = 0.60, sum 1.10.
        // Setting focus to 2 adds 2 x 0.30 = 0.60 for 1.70, with no press of pay.
        fill(form, "我的视频", "https://v.douyin.com/x/", "", "10", "3");
        assertEquals("1.10", text(form, R.id.tv_pay_fee));
        ((TextView) form.findViewById(R.id.ed_fensi_count)).setText("2");
        assertEquals("1.70", text(form, R.id.tv_pay_fee));

        // Taken before pay is pressed, in seconds, so start_time can be checked to be no earlier.
        long before = System.currentTimeMillis() / 1000;
        // Here refused only fills and presses pay; this form is valid, so it reaches the create
        // request.
        refused(form, "我的视频", "https://v.douyin.com/x/", "", "10", "3");
        BackendStub.Request create = awaitRequest("/v1/trade/create");
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        JSONObject body = JSON.parseObject(create.body);
        assertEquals("我的视频", body.getString("name"));
        assertTrue(body.getLongValue("start_time") >= before);
        // matter and the outer config come as JSON strings inside the body, so each is parsed
        // again; the link sits one level deeper, in matter's own config.
        JSONObject matter = JSON.parseObject(body.getString("matter"));
        assertEquals("我的视频", matter.getString("name"));
        assertEquals(1, matter.getIntValue("type"));
        assertEquals("https://v.douyin.com/x/", JSON.parseObject(matter.getString("config")).getString("url"));
        JSONObject config = JSON.parseObject(body.getString("config"));
        // Typed counts are sent as text, and empty counts come through as 0.
        assertEquals("10", config.getString("like_num"));
        assertEquals("3", config.getString("comment_num"));
        assertEquals(0, config.getIntValue("view_num"));
        assertEquals(0, config.getIntValue("trans_num"));
        assertEquals(0, config.getIntValue("focus_num"));
    }

    @Test
    public void refusesIncompleteFormsAndShowsTheServersRefusal() {
        serve("{" + PRICES + ",\"/v1/trade/create\":{\"code\":400,\"msg\":\"余额不足\"}}");
        openTab();
        awaitRequest("/v2/trade/item/price");
        // Each incomplete form is refused with its toast and sends nothing, as the empty create
        // list checks afterwards.
        assertEquals("请输入任务名称", refused(form, "", "https://v.douyin.com/x/", "1"));
        assertEquals("请输入广告链接", refused(form, "视频", "", "1"));
        // 1501 goes in the last field, 关注, which is over the 1500 limit.
        assertEquals(TOO_MANY, refused(form, "视频", "https://v.douyin.com/x/", "1", "1", "1", "1", "1501"));
        assertEquals("至少选择一种任务", refused(form, "视频", "https://v.douyin.com/x/"));
        assertTrue(requests("/v1/trade/create").isEmpty());
        // 1500 is allowed, so the request goes out and the server's 400 msg becomes the toast.
        refused(form, "视频", "https://v.douyin.com/x/", "1500");
        awaitRequest("/v1/trade/create");
        assertEquals("余额不足", ShadowToast.getTextOfLatestToast());
    }
}
