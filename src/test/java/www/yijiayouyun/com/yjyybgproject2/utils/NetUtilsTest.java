/*
 * Tests NetUtils against the backend stub through a Callback that appends, in call order, which of
 * its three methods ran. The expiry checks read the expiry of the stored access and refresh
 * tokens. A refused refresh must call faillcallback and leave the stored access token as it was.
 * An image upload must send the bearer token and pass the file's stored path to upload_finish.
 */
package www.yijiayouyun.com.yjyybgproject2.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.backend.BackendStub;
import www.yijiayouyun.com.yjyybgproject2.AppTestSupport;

/** NetUtils: token expiry checks, a refused refresh and the image upload. */
public class NetUtilsTest extends AppTestSupport {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance per test method, so each test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();

    private NetUtils recording() {
        NetUtils net = new NetUtils();
        net.setCallback(new NetUtils.Callback() {
            @Override
            public void dowork() {
                calls.add("dowork");
            }

            @Override
            public void faillcallback() {
                calls.add("fail");
            }

            @Override
            public void upload_finish(String s) {
                calls.add("upload " + s);
            }
        });
        return net;
    }

    @Test
    public void expiryChecks() {
        // In seconds, the unit the tokens' expiry claims use.
        long now = System.currentTimeMillis() / 1000;
        // With no tokens stored, both checks report expired.
        assertTrue(NetUtils.isTokenExpire());
        assertTrue(NetUtils.isRefreshTokenExpire());
        // The access token expired a minute ago and the refresh token is valid for an hour, so
        // only the first check reports expired.
        SPUtil.putString("access_token", jwt("1", "[]", false, now - 60), app);
        SPUtil.putString("refresh_token", jwt("1", "[]", false, now + 3600), app);
        assertTrue(NetUtils.isTokenExpire());
        assertFalse(NetUtils.isRefreshTokenExpire());
        SPUtil.putString("access_token", jwt("1", "[]", false, now + 3600), app);
        // A value that is not a JWT counts as expired, not as an error.
        SPUtil.putString("refresh_token", "garbled", app);
        assertFalse(NetUtils.isTokenExpire());
        assertTrue(NetUtils.isRefreshTokenExpire());
    }

    @Test
    public void refusedRefreshKeepsTokensAndCallsFail() {
        // The refresh endpoint replies with code 401 and message expired.
        serve("{\"/v1/user/refresh/token\":{\"code\":401,\"msg\":\"expired\"}}");
        signIn("1", "[]", false);
        String access = SPUtil.getString("access_token", "", app);
        recording().refreshToken();
        awaitRequest("/v1/user/refresh/token");
        waitFor(() -> !calls.isEmpty());
        // Only fail is recorded, with no dowork, so a refused refresh does not count as success.
        assertEquals(List.of("fail"), calls);
        // The access token stored by signIn is not replaced or cleared.
        assertEquals(access, SPUtil.getString("access_token", "", app));
    }

    @Test
    public void uploadHandsTheStoredPathOn() throws Exception {
        serve("{}");
        signIn("1", "[]", false);
        File shot = File.createTempFile("shot", ".png");
        // A three-byte file, enough for a multipart part with content.
        Files.write(shot.toPath(), "png".getBytes(StandardCharsets.UTF_8));
        recording().upload_img(shot.getPath(), "pic");
        BackendStub.Request sent = awaitRequest("/v1/upload");
        // The upload carries the access token in its Bearer form.
        assertEquals(StringUtils.getToken(true), sent.auth);
        waitFor(() -> !calls.isEmpty());
        // Although serve got an empty map, upload_finish receives /uploads/ followed by the temp
        // file's name.
        assertEquals(List.of("upload /uploads/" + shot.getName()), calls);
    }
}
