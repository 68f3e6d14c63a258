/*
 * Application subclass that holds process-wide static state. It keeps the application Context
 * captured in onCreate, a shared task list and a count. It also offers helpers that store the
 * access token in preferences and register the app with the WeChat SDK. getContext returns null
 * until onCreate has run, and the helpers here depend on it.
 */
package www.yijiayouyun.com.yjyybgproject2.Base;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;

import www.yijiayouyun.com.yjyybgproject2.utils.SPUtil;
import www.yijiayouyun.com.yjyybgproject2.utils.WXUtils;

public class MyApplication extends Application {
    private static Context context;
    //首页推送任务列表  MyService通知栏共用
    private static ArrayList taskList = new ArrayList();
    private static int taskCount;

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context rather than an activity, so keeping it in a static field does
        // not hold any screen in memory.
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Returns the live list itself, so every caller reads and changes the same instance.
     */
    public static ArrayList getTaskList() {
        return taskList;
    }

    public static int getTaskCount() {
        return taskCount;
    }

    public static void setTaskCount(int count) {
        taskCount = count;
    }

    //切换用户  之后的请求都带这个token
    public static void setAccessToken(String accessToken) {
        // Overwrites the stored access_token, which StringUtils.getToken reads when building later
        // request headers.
        SPUtil.putString("access_token", accessToken, context);
    }

    //用户同意协议后  注册微信
    public static void initSDK() {
        // getApi creates the API object on first use, so this call also builds it if nothing has
        // done so yet.
        WXUtils.getApi().registerApp(WXUtils.APP_ID);
    }
}
