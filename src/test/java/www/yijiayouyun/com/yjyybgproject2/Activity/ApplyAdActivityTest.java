/*
 * Each link is resolved through the package manager as a browsable view intent, so the manifest's
 * filter is exercised as well as the screen. Types 3, 4 and 2 give different button labels and
 * images. Only the partner page is taken through the application, using the apply helper shared
 * with the area partner test.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static www.yijiayouyun.com.yjyybgproject2.Activity.ApplyAreaAgentActivityTest.apply;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import www.yijiayouyun.com.yjyybgproject2.AppTestSupport;
import www.yijiayouyun.com.yjyybgproject2.R;

/** The ad, partner or course application opened by an rjdm: link: the link's type picks the page, then /v1/ad/apply. */
public class ApplyAdActivityTest extends AppTestSupport {

    /**
     * Fails unless the manifest routes the link to ApplyAdActivity. The intent is then made
     * explicit to that component and used to build the activity, so the activity reads the same
     * link and its query.
     */
    private static Activity openLink(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(ApplyAdActivity.class.getName(), target.activityInfo.name);
        intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        return Robolectric.buildActivity(ApplyAdActivity.class, intent).setup().get();
    }

    private static String button(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tv_apply_btn)).getText().toString();
    }

    @Test
    public void theLinksTypePicksThePageAndTheApplicationIsSent() {
        signIn("7", "[1]", false);
        // An empty route map is served, and the apply below is still expected to end in the
        // success toast.
        serve("{}");
        Activity join = openLink("rjdm://apply?type=3");
        assertEquals("申请加入", button(join));
        assertEquals(View.GONE, join.findViewById(R.id.image_2).getVisibility());
        Activity course = openLink("rjdm://apply?type=4");
        assertEquals("立即报名", button(course));
        assertEquals(View.VISIBLE, course.findViewById(R.id.image_10).getVisibility());

        Activity partner = openLink("rjdm://apply?type=2");
        assertEquals("申请合伙人", button(partner));
        assertEquals(View.VISIBLE, partner.findViewById(R.id.image_10).getVisibility());
        // Validation checks the name before the mobile, and each refusal is the toast that apply
        // returns.
        assertEquals("请填写申请人姓名", apply(partner, "", "13800000000"));
        assertEquals("请填写申请人手机号", apply(partner, "李四", ""));
        apply(partner, "李四", "13900000000");
        JSONObject body = JSON.parseObject(awaitRequest("/v1/ad/apply").body);
        assertEquals("李四", body.getString("name"));
        assertEquals("13900000000", body.getString("mobile"));
        // The type sent is the one taken from the link, 2.
        assertEquals(2, body.getIntValue("type"));
        assertEquals("申请成功", ShadowToast.getTextOfLatestToast());
        assertTrue(partner.isFinishing());
        // There is exactly one request, because the two refused attempts sent nothing.
        assertEquals(1, requests("/v1/ad/apply").size());
    }
}
