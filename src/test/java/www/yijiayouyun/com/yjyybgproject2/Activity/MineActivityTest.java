/*
 * Drives the two profile screens against a stubbed backend and checks what they render from one
 * shared reply. FIGURES is a JSON template whose nickname slot is filled in by each test. Each
 * test signs in, serves the template under its screen's endpoint, builds the activity and waits
 * for that request before reading any view, because the views only fill in once the reply has
 * arrived. The opened helper clicks a view and reports which activity that click started.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import www.yijiayouyun.com.yjyybgproject2.AppTestSupport;
import www.yijiayouyun.com.yjyybgproject2.R;

/** MineActivity and VirtualMineActivity, the screens that share the 我的 layout. */
public class MineActivityTest extends AppTestSupport {
    /**
     * Money fields are integers in hundredths: cash 1050 shows as 10.50, today_reward 20 as 0.20
     * and today_reward_from_son 30 as 0.30.
     */
    private static final String FIGURES = """
            {"user": {"wx_nick_name": "%s", "username": "u", "code": "C9", "head_img_url": "http://img.example/h.png"},
             "cash": 1050, "today_reward": 20, "today_reward_from_son": 30, "points": 42}""";

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String opened(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Each call takes one queued start off the activity's shadow, so clicks made one after
        // another are checked in the same order.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void mineActivityShowsUserInfoAndRoles() {
        signIn("9", "[3]", false);
        serve("{\"/v1/user/info\": " + String.format(FIGURES, "Kim") + "}");
        MineActivity activity = Robolectric.buildActivity(MineActivity.class).setup().get();
        awaitRequest("/v1/user/info");
        assertEquals("Kim", text(activity, R.id.user_name));
        assertEquals("ID:C9", text(activity, R.id.bind_wx_btn));
        assertEquals("10.50", text(activity, R.id.tv_user_cash));
        assertEquals("0.20", text(activity, R.id.tv_user_today_reward));
        assertEquals("0.30", text(activity, R.id.tv_user_son_reward));
        // No total-reward field is served, so the total shows as 0.00.
        assertEquals("0.00", text(activity, R.id.tv_user_total_reward));
        assertEquals("42", text(activity, R.id.tv_jinbi_count));
        // With roles [3], the iv_gaojidaili badge is shown and apply_agent_btn is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_gaojidaili).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.apply_agent_btn).getVisibility());
        assertEquals(CashLogActivity.class.getName(), opened(activity, R.id.cashlog_btn));
        assertEquals(MessageListActivity.class.getName(), opened(activity, R.id.message_btn));
    }

    @Test
    public void virtualMineActivityShowsBigbanFigures() {
        signIn("9", "[]", false);
        serve("{\"/v1/user/bigban/get\": " + String.format(FIGURES, "") + "}");
        VirtualMineActivity activity = Robolectric.buildActivity(VirtualMineActivity.class).setup().get();
        awaitRequest("/v1/user/bigban/get");
        // The nickname is served empty here, so the name shown is the username u.
        assertEquals("u", text(activity, R.id.user_name));
        assertEquals("10.50", text(activity, R.id.tv_user_cash));
        assertEquals("0.30", text(activity, R.id.tv_user_son_reward));
        assertEquals(VirtualSpeedCashLogActivity.class.getName(), opened(activity, R.id.cashlog_btn));
        assertEquals(SonListActivity.class.getName(), opened(activity, R.id.sonlist_btn));
    }
}
