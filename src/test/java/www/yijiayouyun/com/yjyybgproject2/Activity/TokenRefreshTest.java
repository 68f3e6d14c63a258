/*
 * Checks that the tool app and the task app renew an expired session when they start. Each test
 * stores an expired access token and a refresh token with a chosen expiry. It also serves a new
 * token pair, or a refusal, on the refresh path. Then it builds the activity and watches the
 * stored tokens and any activity it starts. A successful refresh stores both new tokens and opens
 * nothing. A refused refresh opens LoginActivity. The last test covers the tool's first back
 * press.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import www.yijiayouyun.com.yjyybgproject2.AppTestSupport;
import www.yijiayouyun.com.yjyybgproject2.utils.SPUtil;

/** Token refresh when the tool and the task app resume, and the tool's back-twice exit. */
public class TokenRefreshTest extends AppTestSupport {
    /**
     * Used as the exp claim of tokens meant to be already expired.
     */
    private static final long PAST = 1000000000L;
    private final String newAccess = jwt("7", "[\"2\"]", false, FAR_FUTURE);
    /**
     * Its exp is one past newAccess's, so the two new tokens differ and swapping them in storage
     * would fail the assertions.
     */
    private final String newRefresh = jwt("7", "[\"2\"]", false, FAR_FUTURE + 1);

    /**
     * Reads a stored preference, with an empty string when it is absent.
     */
    private static String sp(String key) {
        return SPUtil.getString(key, "", RuntimeEnvironment.getApplication());
    }

    /** Stores an expired access token and a refresh token expiring at refreshExp; serves the new pair. */
    private String expiredSession(long refreshExp) {
        return expiredSession(refreshExp, null);
    }

    /**
     * A null refreshAnswer serves the new pair; anything else is served on the refresh path in its
     * place. It returns the old refresh token so a test can check that token was the one sent.
     */
    private String expiredSession(long refreshExp, Object refreshAnswer) {
        String oldRefresh = jwt("7", "[\"2\"]", false, refreshExp);
        SPUtil.putString("access_token", jwt("7", "[\"2\"]", false, PAST), RuntimeEnvironment.getApplication());
        SPUtil.putString("refresh_token", oldRefresh, RuntimeEnvironment.getApplication());
        JSONObject pair = new JSONObject();
        pair.put("access_token", newAccess);
        pair.put("refresh_token", newRefresh);
        JSONObject data = new JSONObject();
        data.put("/v1/user/refresh/token", refreshAnswer == null ? pair : refreshAnswer);
        serve(data.toJSONString());
        return oldRefresh;
    }

    /**
     * Null means the activity started nothing, which is how the tests tell that no login screen
     * opened.
     */
    private static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void toolRefreshesThePairAndReloadsItsTabs() {
        String oldRefresh = expiredSession(FAR_FUTURE);
        ToolMainActivity tool = Robolectric.buildActivity(ToolMainActivity.class).setup().get();
        // The refresh request's body must carry the stored refresh token, not the expired access
        // token.
        assertEquals(oldRefresh, JSON.parseObject(awaitRequest("/v1/user/refresh/token").body).getString("refresh_token"));
        waitFor(() -> newAccess.equals(sp("access_token")));
        assertEquals(newRefresh, sp("refresh_token"));
        // ToolIndexFragment's dowork reloads the script list with the new token
        waitFor(() -> requests("/v1/article/list").stream().anyMatch(r -> ("Bearer " + newAccess).equals(r.auth)));
        // A successful refresh must not fall back to the login screen.
        assertNull(started(tool));
    }

    @Test
    public void taskAppRefreshesThePair() {
        expiredSession(FAR_FUTURE);
        // the home dialog was shown today, so none opens over this screen
        SPUtil.putString("home_dialog_timestamp", String.valueOf(System.currentTimeMillis() / 1000), RuntimeEnvironment.getApplication());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitRequest("/v1/user/refresh/token");
        waitFor(() -> newAccess.equals(sp("access_token")));
        assertEquals(newRefresh, sp("refresh_token"));
        assertNull(started(main));
    }

    @Test
    public void expiredRefreshTokenOpensLogin() {
        // Both tokens are expired and the refresh path answers code 401, so each app must open
        // LoginActivity on its own.
        expiredSession(PAST, JSON.parseObject("{\"code\":401,\"msg\":\"expired\"}"));
        assertEquals(LoginActivity.class.getName(), started(Robolectric.buildActivity(ToolMainActivity.class).setup().get()));
        assertEquals(LoginActivity.class.getName(), started(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    @Test
    public void firstBackAsksForASecond() {
        signIn("7", "[]", false);
        serve("{}");
        ToolMainActivity tool = Robolectric.buildActivity(ToolMainActivity.class).setup().get();
        // True means the first back press is consumed, leaving the activity open while the toast
        // asks for a second press.
        assertEquals(true, tool.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("再按一次离开斗米", ShadowToast.getTextOfLatestToast());
    }
}
