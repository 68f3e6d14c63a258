/*
 * Runs MyService under Robolectric against the backend stub. MainActivity starts the service,
 * which opens a websocket carrying the stored access token, sends a heartbeat and shows a
 * foreground notification for the first task. Pushed commands 2002 and 2001 remove one task
 * locally or reload the list. The second test stops stubs to force reconnects, first through a
 * refreshed token and then to the login screen. Websocket and task-list state is static, so
 * @Before clears it for each test.
 */
package www.yijiayouyun.com.yjyybgproject2.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zhangke.websocket.WebSocketHandler;
import com.zhangke.websocket.WebSocketManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import stubs.backend.BackendStub;
import www.yijiayouyun.com.yjyybgproject2.Activity.LoginActivity;
import www.yijiayouyun.com.yjyybgproject2.Activity.MainActivity;
import www.yijiayouyun.com.yjyybgproject2.Activity.TaskDetailActivity;
import www.yijiayouyun.com.yjyybgproject2.AppTestSupport;
import www.yijiayouyun.com.yjyybgproject2.Base.MyApplication;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.SPUtil;

/** The push service: websocket with the token, heartbeat, notification, push commands and reconnecting. */
public class MyServiceTest extends AppTestSupport {

    /**
     * Replies keyed by request path: two tasks with rewards 150 and 200 in cents (150 is shown as
     * +1.50元) and a count of 2, plus an empty reply for log/save.
     */
    private static final String PUSHED = """
            {"/v1/task/list4sub": {"code": 200, "msg": "ok", "count": 2, "data": [
              {"task_id": 11, "task_name": "点赞视频A", "reward": 150, "task_config": {"need_like": true}},
              {"task_id": 12, "task_name": "关注视频B", "reward": 200, "task_config": {"need_focus": true}}]},
             "/v1/task/log/save": {}}
            """;

    private final Application app = RuntimeEnvironment.getApplication();

    /** The websocket manager and task list are static: each test starts from none. */
    @Before
    public void freshPushState() throws Exception {
        // User 7 with role 1 and no admin flag, so an access token is stored before the service
        // reads it.
        signIn("7", "[1]", false);
        // the home dialog was shown today, so none opens over this screen
        SPUtil.putString("home_dialog_timestamp", String.valueOf(System.currentTimeMillis() / 1000), RuntimeEnvironment.getApplication());
        // Closes a manager left open by an earlier test before its static reference is dropped, so
        // its socket does not keep running unreferenced.
        disconnect();
        // The default manager lives in the private static field sDefault; nulling it lets the next
        // service start build its own manager instead of reusing the last test's.
        Field manager = WebSocketHandler.class.getDeclaredField("sDefault");
        manager.setAccessible(true);
        manager.set(null, null);
        // The task list and count are static on MyApplication, and leftover entries would change
        // the sizes asserted below.
        MyApplication.getTaskList().clear();
        MyApplication.setTaskCount(0);
    }

    /**
     * Runs after each test and also first in freshPushState; the null check covers runs where no
     * manager was ever created.
     */
    @After
    public void disconnect() {
        WebSocketManager manager = WebSocketHandler.getDefault();
        if (manager != null) {
            manager.disConnect();
        }
    }

    /**
     * True once the stub has recorded a websocket handshake whose query carries this exact token.
     */
    private boolean connected(String token) {
        return !requests("ws:/ws?token=" + token).isEmpty();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void connectsSendsHeartbeatNotifiesAndFollowsPushes() throws Exception {
        serve(PUSHED);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric only records the service start instead of running it, so the service is
        // built by hand from the recorded intent.
        awaitRequest("/v1/task/list4sub");
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MyService.class.getName(), start.getComponent().getClassName());
        MyService service = Robolectric.buildService(MyService.class, start).create().startCommand(0, 1).get();

        String token = SPUtil.getString("access_token", "", app);
        waitFor(() -> connected(token));
        waitFor(() -> !requests("ws:message").isEmpty());
        // The first websocket message is the heartbeat: cmd_code 9999 with content 1.
        JSONObject heartbeat = new JSONObject(requests("ws:message").get(0).body);
        assertEquals(9999, heartbeat.getInt("cmd_code"));
        assertEquals(1, heartbeat.getInt("content"));

        // The notification's RemoteViews are inflated into a FrameLayout to read the count of 2,
        // the first task's name and its reward of 150 cents as +1.50元.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        View shown = notification.contentView.apply(app, new FrameLayout(app));
        assertEquals("2", text(shown, R.id.tv_msg_count));
        assertEquals("点赞视频A", text(shown, R.id.tv_title));
        assertEquals("+1.50元", text(shown, R.id.tv_price));
        // Tapping the notification opens the detail screen of the first task, 11.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(TaskDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(11, open.getIntExtra("task_id", 0));

        // The home list is the fragment the tab bar added under the tag of tab 0.
        ListView list = main.getSupportFragmentManager().findFragmentByTag("bottomtabbar:0").getView()
                .findViewById(R.id.index_listview);
        // Kept so the 2002 step can prove no new list request was made.
        int loads = requests("/v1/task/list4sub").size();
        // Command 2002 for task 11 drops it locally: the list goes from 2 items to 1, task 12
        // remains, and the request count stays at loads.
        server.send("{\"cmd_code\": 2002, \"content\": {\"task_id\": 11}}");
        waitFor(() -> list.getAdapter().getCount() == 1);
        settle();
        assertEquals("关注视频B", text(list.getAdapter().getView(0, null, list), R.id.index_task_name));
        assertEquals(1, MyApplication.getTaskList().size());
        assertEquals(loads, requests("/v1/task/list4sub").size());

        // Command 2001 reloads from the server, which still serves both tasks, so the list grows
        // back to 2.
        server.send("{\"cmd_code\": 2001, \"content\": {}}");
        waitFor(() -> requests("/v1/task/list4sub").size() > loads);
        settle();
        assertEquals(2, list.getAdapter().getCount());

        // After task 12's detail screen saves its log, the shared list holds only task 11.
        Robolectric.buildActivity(TaskDetailActivity.class, new Intent().putExtra("task_id", 12)).setup();
        awaitRequest("/v1/task/log/save");
        assertEquals(1, MyApplication.getTaskList().size());
        // Entries in the shared list are fastjson objects, not org.json ones.
        assertEquals(11, ((com.alibaba.fastjson.JSONObject) MyApplication.getTaskList().get(0)).getIntValue("task_id"));
    }

    @Test
    public void reconnectsWithARefreshedTokenOrGoesToLogin() {
        serve(PUSHED);
        // Started directly with an explicit intent, without MainActivity.
        Robolectric.buildService(MyService.class, new Intent(app, MyService.class)).create().startCommand(0, 1);
        waitFor(() -> connected(SPUtil.getString("access_token", "", app)));

        // Same user with roles [1,5] and a distant expiry, so a handshake with this token can only
        // come after the refresh.
        String renewed = jwt("7", "[1,5]", false, FAR_FUTURE);
        BackendStub first = server;
        // The refresh reply is served before the first stub stops, so it is ready when the dropped
        // connection leads to a refresh.
        serve("{\"/v1/user/refresh/token\": {\"access_token\": \"" + renewed + "\", \"refresh_token\": \"r2\"}}");
        first.stop();
        waitFor(() -> connected(renewed));
        // Exactly one refresh, and its new refresh token r2 is stored.
        assertEquals(1, requests("/v1/user/refresh/token").size());
        assertEquals("r2", SPUtil.getString("refresh_token", "", app));

        // Clears earlier starts so that only the redirect caused by the failed reconnect is seen.
        shadowOf(app).clearNextStartedActivities();
        server.stop();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login screen is started from the service, a context that is not an Activity, so
        // Android requires FLAG_ACTIVITY_NEW_TASK.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // With a stub serving again, opening MainActivity must reconnect with the renewed token,
        // which is still stored after the login redirect.
        serve("{}");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> connected(renewed));
    }
}
