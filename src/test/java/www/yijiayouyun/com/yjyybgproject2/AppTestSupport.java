/*
 * Base for the Robolectric tests: it starts the backend stub and points the app at it, and it
 * stores signed-in tokens. It also runs the main looper until background answers arrive. serve
 * sets the server field, which requests, awaitRequest and offline read, so serve must run before
 * them. After each test the stub is stopped and the server properties are cleared.
 */
package www.yijiayouyun.com.yjyybgproject2;

import static org.junit.Assert.fail;

import android.util.Base64;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.backend.BackendStub;
import www.yijiayouyun.com.yjyybgproject2.utils.SPUtil;

/** Shared setup of the tests: the backend stand-in, signed-in users and waiting for the app. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    /**
     * Used as the exp claim of tokens meant never to expire during a test.
     */
    protected static final long FAR_FUTURE = 4102444800L;
    /**
     * Null until serve runs; requests and offline throw if used before it.
     */
    protected BackendStub server;

    /** Starts the backend stand-in with the given data and points the app at it. */
    protected BackendStub serve(String dataJson) {
        server = BackendStub.start(dataJson);
        server.useAsServer();
        return server;
    }

    /** Runs the action with the app pointed at a closed port, waits until its failure has landed, then points it back. */
    protected void offline(Runnable action, BooleanSupplier failed) {
        // Port 1 on the loopback address is closed, so requests made during the action fail
        // instead of reaching the stub.
        System.setProperty("app.server", "http://127.0.0.1:1");
        action.run();
        waitFor(failed);
        // Points the app back at the running stub only after the failure was seen, so later
        // requests go to it again.
        server.useAsServer();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
        // Clearing both properties keeps one test's server address from leaking into the next.
        System.clearProperty("app.server");
        System.clearProperty("app.server.ws");
    }

    /** A JWT whose payload holds the claims the app reads. */
    protected static String jwt(String uid, String roles, boolean admin, long exp) {
        // uid and roles are inserted raw, so uid must be a number and roles a JSON array such as
        // [\"2\"] or [].
        String payload = "{\"uid\":" + uid + ",\"roles\":" + roles + ",\"is_admin\":" + admin + ",\"exp\":" + exp + "}";
        // URL-safe, unwrapped and unpadded, as the parts of a JWT are written; the signature is
        // the fixed text sig.
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        return Base64.encodeToString("{\"alg\":\"HS256\"}".getBytes(StandardCharsets.UTF_8), flags) + "."
                + Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8), flags) + ".sig";
    }

    /** Stores the tokens of a signed-in user. */
    protected static void signIn(String uid, String roles, boolean admin) {
        // Both tokens carry the same claims and FAR_FUTURE, so the app sees them as valid and
        // needs no refresh.
        SPUtil.putString("access_token", jwt(uid, roles, admin, FAR_FUTURE), RuntimeEnvironment.getApplication());
        SPUtil.putString("refresh_token", jwt(uid, roles, admin, FAR_FUTURE), RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The looper is idled before each check, so posted answers are delivered even when the
            // condition is checked the first time.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            try {
                // The short sleep gives the app's background threads and the stub time to run
                // between checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The requests the app has sent to a path so far. */
    protected List<BackendStub.Request> requests(String path) {
        List<BackendStub.Request> found = new ArrayList<>();
        for (BackendStub.Request request : server.requests()) {
            if (request.path.equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    /** Waits for the app to send a request to a path, then lets the answer arrive; returns the latest one. */
    protected BackendStub.Request awaitRequest(String path) {
        waitFor(() -> !requests(path).isEmpty());
        // The list is taken before settling, so the request returned is the latest one seen when
        // the path first showed up.
        List<BackendStub.Request> found = requests(path);
        settle();
        return found.get(found.size() - 1);
    }

    /** Lets pending answers reach the main thread. */
    protected static void settle() {
        // Twenty rounds of idling with 10 ms sleeps, about 200 ms, then one last idle for anything
        // posted during the final sleep.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }
}
