/*
 * Service that shows a script as an overlay window at the top of the screen and scrolls it upward
 * at a steady pace. onStartCommand inflates the window once from the "name" and "content" extras.
 * A Handler runnable then scrolls the ScrollView by 2 px every 50 ms and reposts itself until
 * onDestroy removes it. The close button stops the service; onDestroy then stops the scrolling,
 * removes the window and clears isStarted.
 */
package www.yijiayouyun.com.yjyybgproject2.Service;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

import www.yijiayouyun.com.yjyybgproject2.R;

//悬浮提词器  台本内容匀速向上滚动
public class FloatingService extends Service {
    /**
     * Static flag, true between onCreate and onDestroy, that other code can read to know whether
     * the overlay service is alive.
     */
    public static boolean isStarted = false;
    private static final long SCROLL_INTERVAL = 50;

    private WindowManager windowManager;
    private View floatView;
    private ScrollView float_scroll;
    private final Handler handler = new Handler();
    private final Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            // 2 px every 50 ms comes to about 40 px per second; smoothScrollBy stops on its own at
            // the end of the content while the runnable keeps reposting.
            float_scroll.smoothScrollBy(0, 2);
            handler.postDelayed(this, SCROLL_INTERVAL);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        isStarted = true;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start while the window already exists is ignored, so repeated starts never add a
        // second overlay. A null intent, as after a system restart, shows nothing.
        if (floatView == null && intent != null) {
            showFloatingWindow(intent.getStringExtra("name"), intent.getStringExtra("content"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void showFloatingWindow(String name, String content) {
        floatView = LayoutInflater.from(this).inflate(R.layout.float_window, null);
        ((TextView) floatView.findViewById(R.id.float_name)).setText(name);
        ((TextView) floatView.findViewById(R.id.float_content)).setText(content);
        float_scroll = floatView.findViewById(R.id.float_scroll);
        floatView.findViewById(R.id.float_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopSelf();
            }
        });
        // Full width and 600 px tall. TYPE_APPLICATION_OVERLAY needs the draw-over-other-apps
        // permission, and FLAG_NOT_FOCUSABLE keeps key input with the window behind.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, 600,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        windowManager.addView(floatView, params);
        handler.postDelayed(scrollRunnable, SCROLL_INTERVAL);
    }

    @Override
    public void onDestroy() {
        // Callbacks are removed before the view is taken down, so the runnable cannot scroll a
        // detached view.
        handler.removeCallbacks(scrollRunnable);
        if (floatView != null) {
            windowManager.removeView(floatView);
        }
        isStarted = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
