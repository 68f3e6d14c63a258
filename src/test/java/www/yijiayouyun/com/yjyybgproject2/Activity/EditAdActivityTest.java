/*
 * Exercises the standalone ad-publishing activity through form helpers shared with the fragment's
 * test, so field order and refusal messages follow those helpers. Without sign-in, the activity
 * opens login and finishes before asking for prices. Signed in, it loads prices, refuses bad input
 * without posting, and on valid input posts the trade, pays and finishes.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static www.yijiayouyun.com.yjyybgproject2.Fragment.EditAdFragmentTest.fill;
import static www.yijiayouyun.com.yjyybgproject2.Fragment.EditAdFragmentTest.refused;
import static www.yijiayouyun.com.yjyybgproject2.Fragment.EditAdFragmentTest.text;

import android.content.Intent;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import www.yijiayouyun.com.yjyybgproject2.AppTestSupport;
import www.yijiayouyun.com.yjyybgproject2.Fragment.EditAdFragmentTest;
import www.yijiayouyun.com.yjyybgproject2.R;

/** Publishing an ad task from the 我的 screens' EditAdActivity: sign-in, prices, refusals, create, pay and close. */
public class EditAdActivityTest extends AppTestSupport {

    private EditAdActivity open() {
        // An explicit intent gives the activity a real component but no extras.
        return Robolectric.buildActivity(EditAdActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditAdActivity.class)).setup().get();
    }

    @Test
    public void withoutSignInOpensLogin() {
        serve("{}");
        EditAdActivity activity = open();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // No price request goes out, so the redirect to login happens before any loading.
        assertTrue(requests("/v2/trade/item/price").isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusesThenCreatesPaysAndCloses() {
        signIn("7", "[1]", false);
        serve("{" + EditAdFragmentTest.PRICES + ",\"/v1/trade/create\":{" + EditAdFragmentTest.PAY + "}}");
        EditAdActivity activity = open();
        // The price request names matter type 1 in its body.
        assertEquals("{\"matter_type\":1}", awaitRequest("/v2/trade/item/price").body);
        View form = activity.getWindow().getDecorView();
        assertEquals("单价：0.30/个", text(form, R.id.tv_fensi_price));
        fill(form, "视频", "https://v.douyin.com/x/", "100", "", "", "5");
        assertEquals("10.40", text(form, R.id.tv_pay_fee));

        assertEquals("请输入任务名称", refused(form, "", "https://v.douyin.com/x/", "1"));
        assertEquals("请输入广告链接", refused(form, "视频", "", "1"));
        assertEquals(EditAdFragmentTest.TOO_MANY, refused(form, "视频", "https://v.douyin.com/x/", "1501"));
        assertEquals("至少选择一种任务", refused(form, "视频", "https://v.douyin.com/x/"));
        // None of the four refusals posted a trade or closed the screen.
        assertTrue(requests("/v1/trade/create").isEmpty());
        assertFalse(activity.isFinishing());

        // refused is reused here only to submit valid input. Its return value is not checked
        // because this submit goes through.
        refused(form, "视频", "https://v.douyin.com/x/", "100", "", "", "5");
        JSONObject body = JSON.parseObject(awaitRequest("/v1/trade/create").body);
        assertEquals("视频", body.getString("name"));
        // pull_uid is left out of the body entirely rather than sent empty.
        assertFalse(body.containsKey("pull_uid"));
        assertEquals("https://v.douyin.com/x/",
                JSON.parseObject(JSON.parseObject(body.getString("matter")).getString("config")).getString("url"));
        JSONObject config = JSON.parseObject(body.getString("config"));
        assertEquals("100", config.getString("view_num"));
        assertEquals("5", config.getString("trans_num"));
        // A blank like field is sent as an empty string, while the filled fields keep their typed
        // text.
        assertEquals("", config.getString("like_num"));
        assertTrue(activity.isFinishing());
    }
}
