/*
 * Drives the admin appeal screen in Robolectric against a backend stub that serves eleven appeals.
 * It checks the paged list requests, the agree and withdraw actions on the first row, and the
 * screenshot viewer. The list loads asynchronously, so every check waits: loaded polls the adapter
 * count, and nth waits for the n-th request to a path before settling. Request order matters,
 * because nth and requests count every call made to a path so far in the test.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.liaoinstan.springview.widget.SpringView;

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

/** The admin's appeal review: paging, agreeing or withdrawing an appeal, viewing a screenshot. */
public class AdminOrderAppealTest extends AppTestSupport {
    /**
     * Every '#' becomes the row number, so row 1 has id 1, user_id 61 and image /shot1.png; the 61
     * is what the first row's user label is checked against.
     */
    private static final String APPEAL = "{\"id\":#,\"task_log\":{\"user_id\":6#,\"imgs\":[\"/shot#.png\"]},"
            + "\"task\":{\"config\":{\"need_view\":true}},\"matter\":{\"config\":{\"scheme_path\":\"snssdk1128://aweme/detail/1\"}}}";

    /**
     * Builds a JSON array of n appeals numbered 1 to n. rows(11) is one more than the limit of 10
     * sent in the first request, so a second page exists.
     */
    private static String rows(int n) {
        StringBuilder out = new StringBuilder("[");
        for (int i = 1; i <= n; i++) {
            // A comma goes only before entries after the first.
            out.append(i > 1 ? "," : "").append(APPEAL.replace("#", String.valueOf(i)));
        }
        return out.append("]").toString();
    }

    private static void loaded(ListView list, int count) {
        waitFor(() -> list.getAdapter().getCount() == count);
    }

    /**
     * Waits for at least n requests to the path, settles so the answer is handled, then returns
     * the n-th one, counting from 1.
     */
    private BackendStub.Request nth(String path, int n) {
        waitFor(() -> requests(path).size() >= n);
        settle();
        return requests(path).get(n - 1);
    }

    @Test
    public void pagesAppealsAgreesWithdrawsAndShowsAScreenshot() throws Exception {
        serve("{\"/v1/task/log/demur/list\":" + rows(11) + ",\"/v1/task/log/demur/save\":null}");
        // The token stored under admin_access_token is the one every request must carry as "Bearer
        // adm".
        SPUtil.putString("admin_access_token", "adm", RuntimeEnvironment.getApplication());
        AdminOrderAppealActivity activity = Robolectric.buildActivity(AdminOrderAppealActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.order_detail_listview);
        BackendStub.Request first = awaitRequest("/v1/task/log/demur/list");
        assertEquals("Bearer adm", first.auth);
        JSONObject body = new JSONObject(first.body);
        assertEquals(1, body.getInt("status"));
        assertEquals(1, body.getInt("page"));
        assertEquals(10, body.getInt("limit"));
        // Eleven rows are served, yet the first page is expected to show ten.
        loaded(list, 10);
        SpringView spring = activity.findViewById(R.id.springView);
        // A load-more made through offline must end with the loading view hidden and is not
        // recorded, so the next load-more is still the second list request.
        offline(spring::callLoadmore, () -> activity.findViewById(R.id.loading_view).getVisibility() == View.GONE);
        spring.callLoadmore();
        assertEquals(2, new JSONObject(nth("/v1/task/log/demur/list", 2).body).getInt("page"));
        loaded(list, 11);
        // The second page brought only one row, so a further load-more must send nothing and the
        // request count stays at two.
        spring.callLoadmore();
        settle();
        assertEquals(2, requests("/v1/task/log/demur/list").size());

        View row = list.getAdapter().getView(0, null, list);
        assertEquals("1", ((TextView) row.findViewById(R.id.tv_index_title)).getText().toString());
        assertEquals("用户ID：61", ((TextView) row.findViewById(R.id.tv_user_id)).getText().toString());
        assertEquals("真人完播", ((TextView) row.findViewById(R.id.tv_task_name)).getText().toString());

        // Agree asks for confirmation first; the positive button sends save with the row's id 1
        // and status 2.
        row.findViewById(R.id.pass_btn).performClick();
        AlertDialog agree = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否同意申诉?", shadowOf(agree).getMessage().toString());
        agree.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BackendStub.Request pass = awaitRequest("/v1/task/log/demur/save");
        assertEquals("Bearer adm", pass.auth);
        assertEquals(1, new JSONObject(pass.body).getInt("id"));
        assertEquals(2, new JSONObject(pass.body).getInt("status"));
        waitFor(() -> "设置成功".equals(ShadowToast.getTextOfLatestToast()));
        // After the success toast the list reloads from page 1, which makes it the third list
        // request.
        assertEquals(1, new JSONObject(nth("/v1/task/log/demur/list", 3).body).getInt("page"));

        row.findViewById(R.id.nopass_btn).performClick();
        AlertDialog withdraw = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否要撤回申诉?", shadowOf(withdraw).getMessage().toString());
        withdraw.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Withdraw on the same row sends the second save, with status 3.
        assertEquals(3, new JSONObject(nth("/v1/task/log/demur/save", 2).body).getInt("status"));

        // One image in imgs yields one thumbnail. Tapping it shows the shared photo view, and
        // tapping that view hides it again.
        LinearLayout shots = row.findViewById(R.id.hor_scrollview);
        assertEquals(1, shots.getChildCount());
        View photo = activity.findViewById(R.id.photo_view);
        assertEquals(View.GONE, photo.getVisibility());
        shots.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, photo.getVisibility());
        photo.performClick();
        assertEquals(View.GONE, photo.getVisibility());
    }
}
