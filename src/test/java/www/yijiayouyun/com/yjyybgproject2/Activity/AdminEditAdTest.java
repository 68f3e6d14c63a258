/*
 * Drives task publishing under Robolectric against a stubbed backend. AdminEditAdActivity loads
 * prices and refuses to pay until users are chosen. It then starts ChooseUserActivity for a
 * result, and that screen's radios, row checkboxes, select-all, search and add-favourite actions
 * are exercised. The chooser's result is fed back, and the trade is created with the chosen ids.
 * The helpers wait on the stub's recorded requests and on toasts, and toasts keeps a running count
 * so the same message shown twice must appear twice.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.liaoinstan.springview.widget.SpringView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.BackendStub;
import www.yijiayouyun.com.yjyybgproject2.AppTestSupport;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.SPUtil;
import www.yijiayouyun.com.yjyybgproject2.utils.StringUtils;

/** Publishing a task for chosen users: AdminEditAdActivity with ChooseUserActivity for result. */
public class AdminEditAdTest extends AppTestSupport {
    /**
     * Filled by String.format with id, last mobile digit, nickname number and dson_num, in that
     * order. The last value feeds the apprentice count in the user-and-son radio label.
     */
    private static final String FAV = "{\"id\":%d,\"mobile\":\"1390000000%d\",\"wx_nick_name\":\"常用%d\",\"dson_num\":%d}";
    private int toasts;

    /**
     * Matches only a toast shown after the counted ones whose text is equal, then raises the
     * count. This is why the second "请选择发送用户" must be a new toast rather than the one already
     * seen.
     */
    private void toast(String text) {
        waitFor(() -> ShadowToast.shownToastCount() > toasts && text.equals(ShadowToast.getTextOfLatestToast()));
        toasts = ShadowToast.shownToastCount();
    }

    /**
     * Waits for at least n recorded requests to path, settles, then returns the n-th counting from
     * 1, so n = 2 reads index 1.
     */
    private BackendStub.Request nth(String path, int n) {
        waitFor(() -> requests(path).size() >= n);
        settle();
        return requests(path).get(n - 1);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * With no signIn call, the publish screen hands over to LoginActivity and finishes itself.
     */
    @Test
    public void withoutSignInOpensLoginAndCloses() {
        AdminEditAdActivity edit = Robolectric.buildActivity(AdminEditAdActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        assertTrue(edit.isFinishing());
    }

    @Test
    public void searchAfterMoreFavouritesAsksForTheFirstPage() throws Exception {
        StringBuilder favs = new StringBuilder();
        // There are 21 favourites, one more than the limit of 20 the chooser asks for, so a
        // load-more asks for page 2. The search afterwards must restart at page 1 on the user-list
        // path. The i % 10 keeps each mobile at eleven digits; i = 21 gives digit 1.
        for (int i = 1; i <= 21; i++) {
            favs.append(i > 1 ? "," : "").append(String.format(FAV, i, i % 10, i, 0));
        }
        serve("{\"/v1/user/fav/list\":[" + favs + "],\"/v1/user/list\":[" + String.format(FAV, 30, 0, 30, 0) + "]}");
        signIn("1", "[1]", true);
        ChooseUserActivity choose = Robolectric.buildActivity(ChooseUserActivity.class).setup().get();
        ((RadioButton) choose.findViewById(R.id.rb_user)).setChecked(true);
        // Waiting for the first favourites request makes the load-more below count as request 2.
        nth("/v1/user/fav/list", 1);
        ((SpringView) choose.findViewById(R.id.springView)).callLoadmore();
        assertEquals(2, new JSONObject(nth("/v1/user/fav/list", 2).body).getInt("page"));
        ((EditText) choose.findViewById(R.id.ed_keyword)).setText("139");
        choose.findViewById(R.id.search_btn).performClick();
        assertEquals(1, new JSONObject(awaitRequest("/v1/user/list").body).getInt("page"));
    }

    @Test
    public void choosesUsersAndCreatesTheTradeForThem() throws Exception {
        // Prices per action, a favourites list whose rows have dson_num 3 and 4, a search hit with
        // id 20 that is not yet a favourite, and create parameters for a WeChat payment.
        serve("{\"/v2/trade/item/price\":{\"comment\":10,\"view\":20,\"trans\":30,\"focus\":40,\"like\":50},"
                + "\"/v1/user/fav/list\":[" + String.format(FAV, 5, 5, 5, 3) + "," + String.format(FAV, 12, 2, 12, 4) + "],"
                + "\"/v1/user/list\":[" + String.format(FAV, 20, 0, 20, 0) + "],\"/v1/user/fav/exist\":false,\"/v1/user/fav/toggle\":null,"
                + "\"/v1/trade/create\":{\"wxpay_params\":{\"appid\":\"wxapp\",\"partnerid\":\"p\",\"prepayid\":\"pp\","
                + "\"package\":\"Sign=WXPay\",\"noncestr\":\"n\",\"timestamp\":\"1\",\"sign\":\"s\"}}}");
        signIn("1", "[1]", true);
        // pid "7" must come back as pull_uid 7 in the create body and be emptied afterwards.
        SPUtil.putString("pid", "7", RuntimeEnvironment.getApplication());
        // The admin token is what the user search sends ("Bearer adm"); price, favourites and
        // create calls carry getToken(true) instead.
        SPUtil.putString("admin_access_token", "adm", RuntimeEnvironment.getApplication());
        AdminEditAdActivity edit = Robolectric.buildActivity(AdminEditAdActivity.class).setup().get();
        assertEquals(StringUtils.getToken(true), awaitRequest("/v2/trade/item/price").auth);
        // The like price 50 is shown divided by 100 as "0.50".
        waitFor(() -> text(edit.getWindow().getDecorView(), R.id.tv_dianzan_price).equals("单价：0.50/个"));
        ((EditText) edit.findViewById(R.id.ed_task_name)).setText("推广");
        ((EditText) edit.findViewById(R.id.ed_ad_link)).setText("https://v.douyin.com/x");
        ((EditText) edit.findViewById(R.id.ed_wanbolv_count)).setText("10");
        // Typing 10 as the count gives 10 × the 20 returned for view = 200, shown as "2.00".
        assertEquals("2.00", text(edit.getWindow().getDecorView(), R.id.tv_pay_fee));
        edit.findViewById(R.id.pay_btn).performClick();
        // With no users chosen, paying is refused by toast.
        toast("未指定用户");

        TextView chooseButton = edit.findViewById(R.id.go_choose_user);
        assertEquals(View.VISIBLE, chooseButton.getVisibility());
        chooseButton.performClick();
        ShadowActivity.IntentForResult started = shadowOf(edit).getNextStartedActivityForResult();
        // Request code 888 is the one the receiveResult call further down answers.
        assertEquals(888, started.requestCode);
        assertEquals(ChooseUserActivity.class.getName(), started.intent.getComponent().getClassName());

        // Building the chooser from the intent that was started carries its extras across, as on a
        // device.
        ChooseUserActivity choose = Robolectric.buildActivity(ChooseUserActivity.class, started.intent).setup().get();
        TextView ok = choose.findViewById(R.id.tv_nav_right);
        ok.performClick();
        // OK with neither radio chosen is refused.
        toast("请选择发送用户");
        ((RadioButton) choose.findViewById(R.id.rb_user_and_son)).setChecked(true);
        BackendStub.Request favs = awaitRequest("/v1/user/fav/list");
        assertEquals(StringUtils.getToken(true), favs.auth);
        // The user-and-son radio asks for favourites of type 2, 20 per page.
        assertEquals(2, new JSONObject(favs.body).getInt("type"));
        assertEquals(20, new JSONObject(favs.body).getInt("limit"));
        ListView list = choose.findViewById(R.id.listview);
        waitFor(() -> list.getAdapter().getCount() == 2);
        ok.performClick();
        // The radio alone is still refused while no row is checked. The toast count makes this a
        // fresh toast.
        toast("请选择发送用户");
        RadioButton withSons = choose.findViewById(R.id.rb_user_and_son);
        CheckBox box = list.getAdapter().getView(0, null, list).findViewById(R.id.checkbox);
        box.performClick();
        assertTrue(box.isChecked());
        // Checking row 0 (id 5, dson_num 3) puts 3 in the label.
        assertEquals("指定用户徒弟(3)", withSons.getText().toString());

        ((CheckBox) choose.findViewById(R.id.all_checkbox)).setChecked(true);
        // Select-all refetches with limit -1, meaning the whole list, and the label then sums both
        // rows: 3 + 4 = 7.
        assertEquals(-1, new JSONObject(nth("/v1/user/fav/list", 2).body).getInt("limit"));
        waitFor(() -> withSons.getText().toString().equals("指定用户徒弟(7)"));

        ((EditText) choose.findViewById(R.id.ed_keyword)).setText("139");
        choose.findViewById(R.id.search_btn).performClick();
        BackendStub.Request search = awaitRequest("/v1/user/list");
        assertEquals("Bearer adm", search.auth);
        assertEquals("139", new JSONObject(search.body).getString("keyword"));
        ListView found = choose.findViewById(R.id.searchlistview);
        waitFor(() -> found.getAdapter().getCount() == 1);
        // A search hit shows the tip container. Each result row asks /v1/user/fav/exist for its
        // id, and the stub's false turns its action into "添加".
        assertEquals(View.VISIBLE, choose.findViewById(R.id.tip_container).getVisibility());
        View result = found.getAdapter().getView(0, null, found);
        assertEquals(20, new JSONObject(awaitRequest("/v1/user/fav/exist").body).getInt("id"));
        waitFor(() -> text(result, R.id.tv_action).equals("添加"));
        result.findViewById(R.id.tv_action).performClick();
        // Confirming adds id 20 as a type-2 favourite, after which the favourites list is fetched
        // a third time.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BackendStub.Request toggle = awaitRequest("/v1/user/fav/toggle");
        assertEquals(20, new JSONObject(toggle.body).getInt("id"));
        assertEquals(2, new JSONObject(toggle.body).getInt("type"));
        toast("设置成功");
        nth("/v1/user/fav/list", 3);

        ok.performClick();
        assertTrue(choose.isFinishing());
        // The checked ids 5 and 12 are stored comma-joined under preference key "4".
        assertEquals("5,12", SPUtil.getString("4", "", RuntimeEnvironment.getApplication()));
        shadowOf(edit).receiveResult(started.intent, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
        // Passing the chooser's result code and intent back relabels the choose button.
        assertEquals("已选择用户", chooseButton.getText().toString());

        edit.findViewById(R.id.pay_btn).performClick();
        BackendStub.Request create = awaitRequest("/v1/trade/create");
        assertEquals(StringUtils.getToken(true), create.auth);
        JSONObject body = new JSONObject(create.body);
        assertEquals("推广", body.getString("name"));
        assertEquals(4, body.getInt("supply_to"));
        // Spaces are removed so the array compares the same whatever JSON formatting the body
        // uses.
        assertEquals("[5,12]", body.get("supply_to_uids").toString().replace(" ", ""));
        assertEquals(7, body.getInt("pull_uid"));
        // pid is cleared only after the create reply arrives, hence the wait.
        waitFor(() -> SPUtil.getString("pid", "", RuntimeEnvironment.getApplication()).isEmpty());
    }
}
