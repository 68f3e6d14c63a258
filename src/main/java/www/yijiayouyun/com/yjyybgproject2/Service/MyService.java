/*
 * Keeps a websocket connection to the task server alive and mirrors the shared task list from
 * MyApplication in a foreground notification. onCreate registers MsgReceiver, and onStartCommand
 * then connects the socket, creates the notification channel and draws the first notification, in
 * that order. Once connected, a heartbeat timer runs, and a disconnect swaps it for a reconnect
 * timer that refreshes the token and either reconnects or sends the user to login. Incoming
 * messages and broadcasts remove tasks from the shared list and ask other screens to refresh, so
 * the list is changed from several threads and callbacks.
 */
package www.yijiayouyun.com.yjyybgproject2.Service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.alibaba.fastjson.JSONObject;
import com.zhangke.websocket.SimpleListener;
import com.zhangke.websocket.WebSocketHandler;
import com.zhangke.websocket.WebSocketManager;
import com.zhangke.websocket.WebSocketSetting;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import www.yijiayouyun.com.yjyybgproject2.Activity.LoginActivity;
import www.yijiayouyun.com.yjyybgproject2.Activity.MainActivity;
import www.yijiayouyun.com.yjyybgproject2.Activity.TaskDetailActivity;
import www.yijiayouyun.com.yjyybgproject2.Base.MyApplication;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.NetUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.StringUtils;

public class MyService extends Service {

    /**
     * Non-null only while a reconnect loop is scheduled. It is cleared on connect, on a successful
     * token refresh and on a failed one, and onDisconnect only creates it when null, so loops
     * never stack.
     */
    private Timer mReconnectTimer;
    /**
     * Non-null only while heartbeats run. onConnected only creates it when null, so repeated
     * connect events do not start a second heartbeat.
     */
    private Timer mHeartTimer;
    /**
     * Created once, on the first initWebSocket call, with its listener attached. Later connects
     * reuse it with fresh settings.
     */
    private WebSocketManager mWebsocketManager;
    private MsgReceiver mBroadcastReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is only ever started.
        return null;
    }

    @Override
    public void onCreate() {
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the service.
        mBroadcastReceiver = new MsgReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("broadcast_msg_shownotification");
        filter.addAction("broadcast_msg_main_activity_resume_notification");
        registerReceiver(mBroadcastReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        initWebSocket(false);
        // The channel must exist before showNotification builds against channel id "001" on
        // Android O and later.
        initNotificationManager();
        // A null argument makes the notification show the first queued task, or a placeholder when
        // there is none.
        showNotification(null);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mBroadcastReceiver);
        if (mWebsocketManager != null) {
            mWebsocketManager.disConnect();
        }
        if (mHeartTimer != null) {
            mHeartTimer.cancel();
        }
        if (mReconnectTimer != null) {
            mReconnectTimer.cancel();
        }
    }

    public void initNotificationManager() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id "001" must match the id passed to the builder in showNotification, or
            // notifications on O+ have no channel.
            NotificationChannel notificationChannel = new NotificationChannel("001", "daemon", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Content comes from data when given, else from the first entry of the shared task list, else
     * from a placeholder that opens MainActivity. Whether the service stays in the foreground
     * depends only on the list size, so a non-null data with an empty list still removes the
     * notification.
     */
    public void showNotification(JSONObject data) {
        ArrayList<JSONObject> taskList = (ArrayList<JSONObject>) MyApplication.getTaskList();
        long noTaskCount = MyApplication.getTaskCount();

        RemoteViews mRemoteViews = new RemoteViews(getPackageName(), R.layout.notification_show);
        mRemoteViews.setImageViewResource(R.id.show_iv_icon, R.drawable.push_icon);

        android.support.v4.app.NotificationCompat.Builder nBuilder =
                new NotificationCompat.Builder(MyApplication.getContext(), "001");
        nBuilder.setContent(mRemoteViews);

        try {
            if (data != null) {
                int taskId = data.getIntValue("task_id");
                mRemoteViews.setTextViewText(R.id.tv_msg_count, String.valueOf(noTaskCount));
                mRemoteViews.setTextViewText(R.id.tv_title, data.getString("task_name"));
                // The integer reward is formatted by StringUtils.priceText and wrapped as
                // "+<price>元".
                mRemoteViews.setTextViewText(R.id.tv_price, "+" + StringUtils.priceText(data.getIntValue("reward")) + "元");

                Intent intent1 = new Intent(MyApplication.getContext(), TaskDetailActivity.class);
                intent1.putExtra("task_id", taskId);
                // Every branch uses request code 0 with FLAG_UPDATE_CURRENT, so there is one
                // shared PendingIntent whose task_id extra is replaced by the latest call.
                PendingIntent contentIntent = PendingIntent.getActivity(MyApplication.getContext(),0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
                nBuilder.setContentIntent(contentIntent);
            } else {
                if (taskList.size() > 0) {
                    JSONObject nextTask = taskList.get(0);

                    mRemoteViews.setTextViewText(R.id.tv_msg_count, String.valueOf(noTaskCount));
                    mRemoteViews.setTextViewText(R.id.tv_title, nextTask.getString("task_name"));
                    mRemoteViews.setTextViewText(R.id.tv_price, "+" + StringUtils.priceText(nextTask.getIntValue("reward")) + "元");

                    Intent intent1 = new Intent(MyApplication.getContext(), TaskDetailActivity.class);
                    intent1.putExtra("task_id", nextTask.getIntValue("task_id"));
                    PendingIntent contentIntent = PendingIntent.getActivity(MyApplication.getContext(),0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
                    nBuilder.setContentIntent(contentIntent);
                } else {
                    mRemoteViews.setTextViewText(R.id.tv_msg_count, "0");
                    mRemoteViews.setTextViewText(R.id.tv_title, "任务发放中...");
                    mRemoteViews.setTextViewText(R.id.tv_price, "");

                    Intent intent1 = new Intent(MyApplication.getContext(), MainActivity.class);
                    PendingIntent contentIntent = PendingIntent.getActivity(MyApplication.getContext(),0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
                    nBuilder.setContentIntent(contentIntent);
                }
            }

            nBuilder.setAutoCancel(false)
                    .setOngoing(false)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.mipmap.ic_launcher);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Notification notification = nBuilder.build();
        // Setting FLAG_ONGOING_EVENT after build makes the notification ongoing even though the
        // builder was given setOngoing(false).
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        if (taskList.size() > 0) {
            startForeground(1, notification);
        } else {
            // Passing true also removes the notification, so an empty list leaves nothing on
            // screen.
            stopForeground(true);
        }
    }

    /**
     * On "broadcast_msg_shownotification" it removes the task with the given id from the shared
     * list; an id of 0 or a missing id changes nothing. On the main-activity resume action it
     * reconnects, with fresh settings, only if the socket is down.
     */
    public class MsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("broadcast_msg_shownotification".equals(intent.getAction())) {
                ArrayList<JSONObject> taskList = (ArrayList<JSONObject>) MyApplication.getTaskList();
                int taskId = intent.getIntExtra("task_id", 0);
                if (taskId != 0) {
                    // The index ends equal to the list size when no id matches, which the size
                    // check below relies on. For ids [5, 7], task 7 gives index 1 and is removed,
                    // while task 9 gives index 2 and nothing is removed.
                    int index = 0;
                    for (JSONObject item : taskList) {
                        if (taskId == item.getIntValue("task_id")) {
                            break;
                        }
                        index += 1;
                    }
                    if (index < taskList.size()) {
                        taskList.remove(index);
                    }
                }
            } else if ("broadcast_msg_main_activity_resume_notification".equals(intent.getAction())) {
                if(!mWebsocketManager.isConnect()) {
                    mWebsocketManager.reconnect(initWsSetting());
                }
            }
        }
    }

    /**
     * Built fresh on each call so the URL carries the token StringUtils.getToken returns at that
     * moment. That is why every reconnect after a token refresh calls this again rather than
     * reusing old settings.
     */
    public WebSocketSetting initWsSetting(){
        WebSocketSetting websocketSetting = new WebSocketSetting();
        String wsUrl = "wss://ws.app.example/ws?token=" + StringUtils.getToken(false);
        websocketSetting.setConnectUrl(wsUrl);//必填
        websocketSetting.setConnectTimeout(1000 * 10);//设置连接超时时间
        websocketSetting.setReconnectWithNetworkChanged(true);//网络状态恢复时是否重新连接
        websocketSetting.setReconnectFrequency(1);
        return websocketSetting;
    }

    /**
     * The listener is attached only when the manager is first created. isReconnect then chooses
     * between reconnect with new settings and start.
     */
    public void initWebSocket(Boolean isReconnect) {
        WebSocketSetting webSocketSetting = initWsSetting();

        if (mWebsocketManager == null) {
            mWebsocketManager = WebSocketHandler.init(webSocketSetting);
            mWebsocketManager.addListener(new SimpleListener(){
                @Override
                public void onConnected() {
                    super.onConnected();
                    Log.d("wsdebug", "onConnected");
                    // A successful connect ends any pending token-refresh loop.
                    if (mReconnectTimer != null) {
                        mReconnectTimer.cancel();
                        mReconnectTimer = null;
                    }

                    // 每 30 秒发送一次心跳
                    if (mHeartTimer == null) {
                        mHeartTimer = new Timer();
                        // A delay of 0 sends the first heartbeat, {"cmd_code":9999,"content":1},
                        // at once, before the 30000 ms period begins.
                        mHeartTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                JSONObject heartCmd = new JSONObject();
                                heartCmd.put("cmd_code", 9999);
                                heartCmd.put("content", 1);
                                mWebsocketManager.send(heartCmd.toJSONString());
                            }
                        }, 0, 30000);
                    }
                }

                @Override
                public void onConnectFailed(Throwable e) {
                    super.onConnectFailed(e);
                    Log.d("wsdebug", "onConnectFailed");
                }

                @Override
                public void onDisconnect() {
                    super.onDisconnect();
                    Log.d("wsdebug", "onDisconnect");
                    // After disconnecting explicitly, the heartbeat stops and a loop starts that
                    // runs at once and then every 5000 ms until a callback cancels it.
                    mWebsocketManager.disConnect();
                    if (mHeartTimer != null) {
                        mHeartTimer.cancel();
                        mHeartTimer = null;
                    }

                    if (mReconnectTimer == null) {
                        mReconnectTimer = new Timer();
                        mReconnectTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // Each tick asks NetUtils for a new token. dowork reconnects with
                                // the new token and ends the loop, while faillcallback stops both
                                // timers and the socket and opens LoginActivity.
                                NetUtils netUtils = new NetUtils();
                                netUtils.setCallback(new NetUtils.Callback() {
                                    @Override
                                    public void dowork() {
                                        mWebsocketManager.reconnect(initWsSetting());
                                        if (mReconnectTimer != null) {
                                            mReconnectTimer.cancel();
                                            mReconnectTimer = null;
                                        }
                                    }

                                    @Override
                                    public void faillcallback() {
                                        mWebsocketManager.disConnect();
                                        if (mReconnectTimer != null) {
                                            mReconnectTimer.cancel();
                                            mReconnectTimer = null;
                                        }

                                        if (mHeartTimer != null) {
                                            mHeartTimer.cancel();
                                            mHeartTimer = null;
                                        }

                                        Intent loginIntent = new Intent(MyApplication.getContext(), LoginActivity.class);
                                        // NEW_TASK is required because the activity is started
                                        // from a service context, not an activity.
                                        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(loginIntent);
                                    }

                                    @Override
                                    public void upload_finish(String path) {

                                    }
                                });
                                netUtils.refreshToken();
                            }
                        }, 0, 5000);
                    }

                }

                @Override
                public <T> void onMessage(String message, T data) {
                    super.onMessage(message, data);
                    Log.d("ws message", message);
                    JSONObject msgData = (JSONObject) JSONObject.parse(message);
                    // getIntValue yields 0 when cmd_code is absent, which matches no case. content
                    // may be null, and only case 2002 reads it.
                    int cmdCode = msgData.getIntValue("cmd_code");
                    JSONObject content = msgData.getJSONObject("content");
                    switch (cmdCode) {
                        //刷新任务列表
                        case 2001: {
                            Intent intent = new Intent("broadcast_msg_refresh_index_page_notification");
                            sendBroadcast(intent);
                            break;
                        }
                        //从本地任务列表移除该任务并刷新
                        case 2002: {
                            ArrayList<JSONObject> taskList = (ArrayList<JSONObject>) MyApplication.getTaskList();
                            int index = 0;
                            for (JSONObject item : taskList) {
                                // Same linear search as MsgReceiver: an id that is not found
                                // leaves index at the list size, and no removal happens.
                                if (item.getIntValue("task_id") == content.getIntValue("task_id"))
                                    break;
                                index += 1;
                            }
                            if (index < taskList.size()) {
                                taskList.remove(index);
                            }
                            Intent intent = new Intent("broadcast_msg_refresh_index_page_notification");
                            // Unlike 2001, this broadcast carries refresh_index=1.
                            intent.putExtra("refresh_index", 1);
                            sendBroadcast(intent);
                            break;
                        }
                    }

                }
            });
        }
        if (isReconnect) {
            mWebsocketManager.reconnect(webSocketSetting);
        } else {
            mWebsocketManager.start();
        }
    }
}
