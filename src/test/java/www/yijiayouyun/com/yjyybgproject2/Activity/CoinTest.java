/*
 * Drives the coin exchange screen and its log screen against the stubbed backend, checking both
 * what the screens show and what they send. Each test signs in, gives canned answers keyed by
 * request path, builds the activity, then swaps answers with server.put partway through to walk
 * from refusal through failure to success. Toasts are read only as the latest one or as a shown
 * count, so the order of clicks decides which message each assertion sees.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

/** Coins: exchanging coins for cash and the paged coin log. */
public class CoinTest extends AppTestSupport {

    private static String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void exchangePreviewsRefusesAndPostsCoins() {
        signIn("5", "[]", false);
        serve("{\"/v1/user/info\": {\"user\": {}, \"points\": 500}}");
        JinbiExchargeActivity activity = Robolectric.buildActivity(JinbiExchargeActivity.class).setup().get();
        // The first info request must carry the signed-in token as a Bearer header, and the
        // balance shown comes from that answer's points.
        assertEquals("Bearer " + StringUtils.getToken(false), awaitRequest("/v1/user/info").auth);
        assertEquals("500", text(activity.findViewById(R.id.tv_jinbi_count)));
        EditText coins = activity.findViewById(R.id.edit_jinbi);
        EditText cash = activity.findViewById(R.id.edit_qian);
        View sure = activity.findViewById(R.id.sure_btn);

        sure.performClick();
        assertEquals("请填写兑换的金币数量", ShadowToast.getTextOfLatestToast());
        coins.setText("1000");
        // The cash field previews while typing: 1000 coins divided by 100 gives 10, formatted by
        // priceText. The click that follows is refused because 1000 is over the 500 balance.
        assertEquals(StringUtils.priceText(1000 / 100), text(cash));
        sure.performClick();
        assertEquals("兑换数量大于可兑换数量", ShadowToast.getTextOfLatestToast());
        coins.setText("");
        // Clearing the amount resets the preview to a plain zero, not a formatted price.
        assertEquals("0", text(cash));
        settle();
        // settle runs any queued work, so an empty list here proves that neither refused click
        // reached the exchange endpoint.
        assertTrue(requests("/v1/user/points/exchange").isEmpty());

        server.put("/v1/user/points/exchange", "{\"code\":400,\"msg\":\"兑换未开放\"}");
        coins.setText("300");
        sure.performClick();
        // 300 fits under the 500 balance, so this click posts, sending the coin count as points,
        // even though the answer is a refusal.
        assertEquals(300, JSON.parseObject(awaitRequest("/v1/user/points/exchange").body).getIntValue("points"));
        // The server's msg is toasted as is. After the empty-amount and over-balance toasts, this
        // is the third one shown.
        assertEquals("兑换未开放", ShadowToast.getTextOfLatestToast());
        // A network failure is shown too: a fourth toast.
        offline(sure::performClick, () -> ShadowToast.shownToastCount() == 4);

        server.put("/v1/user/points/exchange", "true");
        server.put("/v1/user/info", "{\"user\": {}, \"points\": 200}");
        sure.performClick();
        // A success triggers a second info request, and the balance text is refreshed from its
        // answer of 200.
        waitFor(() -> requests("/v1/user/info").size() == 2);
        settle();
        assertEquals("兑换成功", ShadowToast.getTextOfLatestToast());
        assertEquals("200", text(activity.findViewById(R.id.tv_jinbi_count)));

        activity.findViewById(R.id.tv_nav_right).performClick();
        assertEquals(JinbiExchargeLogActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void coinLogPagesRows() {
        signIn("5", "[]", false);
        JSONArray log = new JSONArray();
        log.add(JSON.parseObject("{\"points\":-300,\"remark\":\"兑换现金\",\"create_time\":1600000000}"));
        for (int i = 0; i < 20; i++) {
            log.add(JSON.parseObject("{\"points\":10,\"remark\":\"签到\",\"create_time\":1600000000}"));
        }
        JSONObject data = new JSONObject();
        data.put("/v1/user/points/log/list", log);
        serve(data.toJSONString());
        JinbiExchargeLogActivity activity = Robolectric.buildActivity(JinbiExchargeLogActivity.class).setup().get();
        assertEquals(1, JSON.parseObject(awaitRequest("/v1/user/points/log/list").body).getIntValue("page"));
        ListView list = activity.findViewById(R.id.cashlog_listview);
        // Only 20 of the 21 served rows appear on the first page. Row 0 is the cash exchange entry
        // with its negative points and its remark.
        assertEquals(20, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("-300", text(row.findViewById(R.id.tv_status)));
        assertEquals("兑换现金", text(row.findViewById(R.id.tv_cash)));

        // A load-more that fails on the network asks the same page again.
        SpringView spring = activity.findViewById(R.id.springView);
        // The failed attempt counts as finished once the loading view is hidden again.
        offline(spring::callLoadmore, () -> activity.findViewById(R.id.loading_view).getVisibility() == View.GONE);
        spring.callLoadmore();
        waitFor(() -> requests("/v1/user/points/log/list").size() == 2);
        settle();
        // The page after the failed attempt is still 2, and it brings the 21st row.
        assertEquals(2, JSON.parseObject(requests("/v1/user/points/log/list").get(1).body).getIntValue("page"));
        assertEquals(21, list.getAdapter().getCount());
        spring.callLoadmore();
        settle();
        // After the short second page, a further load-more sends no request.
        assertEquals(2, requests("/v1/user/points/log/list").size());

        server.put("/v1/user/points/log/list", "{\"code\":500,\"msg\":\"系统维护\"}");
        spring.callFresh();
        waitFor(() -> "系统维护".equals(ShadowToast.getTextOfLatestToast()));
        // A refused refresh toasts the server's msg and keeps the rows already shown.
        assertEquals(21, list.getAdapter().getCount());
    }
}
