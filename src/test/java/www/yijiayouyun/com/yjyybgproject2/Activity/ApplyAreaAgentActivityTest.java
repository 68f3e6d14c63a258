/*
 * Drives ApplyAreaAgentActivity through the shared apply helper, which ApplyAdActivityTest also
 * imports. Missing fields are refused locally and send no request. A code 400 answer is toasted
 * and keeps the screen open, while a null answer counts as success, toasts and finishes the
 * screen.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.BackendStub;
import www.yijiayouyun.com.yjyybgproject2.AppTestSupport;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.SPUtil;

/** Applying to be an area partner: name and mobile required, then /v1/operator/apply. */
public class ApplyAreaAgentActivityTest extends AppTestSupport {

    /** Fills name and mobile, presses the apply button and returns the toast shown at once. */
    static String apply(Activity activity, String name, String mobile) {
        ((TextView) activity.findViewById(R.id.ed_apply_name)).setText(name);
        ((TextView) activity.findViewById(R.id.ed_apply_mobile)).setText(mobile);
        // Toasts are reset first so the value returned comes from this click only; the toast for a
        // request's answer arrives later and is not seen here.
        ShadowToast.reset();
        activity.findViewById(R.id.apply_agent_btn).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void refusesMissingFieldsThenApplies() {
        signIn("7", "[1]", false);
        serve("{\"/v1/operator/apply\":{\"code\":400,\"msg\":\"已提交过申请\"}}");
        Activity activity = Robolectric.buildActivity(ApplyAreaAgentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ApplyAreaAgentActivity.class)).setup().get();
        assertEquals("请填写申请人姓名", apply(activity, "", "13800000000"));
        assertEquals("请填写申请人手机号", apply(activity, "张三", ""));
        // Settling before the check makes sure the refused clicks did not send anything
        // afterwards.
        settle();
        assertTrue(requests("/v1/operator/apply").isEmpty());

        apply(activity, "张三", "13800000000");
        awaitRequest("/v1/operator/apply");
        assertEquals("已提交过申请", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // Replacing the route makes the same form's second send succeed.
        server.put("/v1/operator/apply", "null");
        apply(activity, "张三", "13800000000");
        // Waits for the second request and settles, so its answer is handled before the toast and
        // the finish are checked.
        waitFor(() -> requests("/v1/operator/apply").size() == 2);
        settle();
        BackendStub.Request request = requests("/v1/operator/apply").get(1);
        JSONObject body = JSON.parseObject(request.body);
        assertEquals("张三", body.getString("name"));
        assertEquals("13800000000", body.getString("mobile"));
        // The request carries the stored user token.
        assertEquals("Bearer " + SPUtil.getString("access_token", "", activity), request.auth);
        assertEquals("申请成功", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
