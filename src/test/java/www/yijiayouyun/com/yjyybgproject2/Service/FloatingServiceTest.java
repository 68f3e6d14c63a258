/*
 * Starts the overlay teleprompter from TiciActivity and checks what FloatingService draws and
 * does. The service is built by hand from the intent the editor's start button sent. overlays()
 * picks out the service's views whose window type is an application overlay. The static
 * FloatingService.isStarted flag tells whether a further start is sent. The @After step destroys a
 * service that a failed test left running, so the flag does not carry into later tests.
 */
package www.yijiayouyun.com.yjyybgproject2.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerImpl;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import www.yijiayouyun.com.yjyybgproject2.Activity.TiciActivity;
import www.yijiayouyun.com.yjyybgproject2.AppTestSupport;
import www.yijiayouyun.com.yjyybgproject2.R;

/** The overlay teleprompter started from the editor: shows the script, scrolls it up, closes. */
public class FloatingServiceTest extends AppTestSupport {
    /**
     * Kept in a field so stopService() can still reach a service that a failing assertion left
     * running.
     */
    private ServiceController<FloatingService> running;

    @After
    public void stopService() {
        if (FloatingService.isStarted && running != null) {
            running.destroy();
        }
    }

    private static List<View> overlays(FloatingService service) {
        WindowManagerImpl manager = (WindowManagerImpl) service.getSystemService(Context.WINDOW_SERVICE);
        List<View> overlays = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews()) {
            // Only views added with the application-overlay type count, so any other window held
            // by the window manager does not change the size check.
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                overlays.add(view);
            }
        }
        return overlays;
    }

    @Test
    public void overlayShowsTheScriptScrollsAndCloses() {
        signIn("7", "[]", false);
        ShadowSettings.setCanDrawOverlays(true);
        StringBuilder text = new StringBuilder();
        // 80 lines make the content taller than the scroll view, which leaves room to scroll.
        for (int i = 0; i < 80; i++) {
            text.append("第").append(i).append("行台词\n");
        }
        TiciActivity tici = Robolectric.buildActivity(TiciActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TiciActivity.class)
                        .putExtra("name", "开场白").putExtra("content", text.toString())).setup().get();
        tici.findViewById(R.id.start_service_btn).performClick();
        Intent start = shadowOf(tici).getNextStartedService();

        // The recorded intent is replayed through create and startCommand, because the click only
        // records the start.
        running = Robolectric.buildService(FloatingService.class, start).create().startCommand(0, 1);
        FloatingService service = running.get();
        assertTrue(FloatingService.isStarted);
        List<View> views = overlays(service);
        assertEquals(1, views.size());
        View overlay = views.get(0);
        assertEquals("开场白", ((TextView) overlay.findViewById(R.id.float_name)).getText().toString());
        assertEquals(text.toString(), ((TextView) overlay.findViewById(R.id.float_content)).getText().toString());

        ScrollView scroll = overlay.findViewById(R.id.float_scroll);
        // Two two-second idles of the main looper run the timed scroll. The offset must already be
        // above 0 after the first idle and grow after the second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        int early = scroll.getScrollY();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue("scrolls upward: " + early + " -> " + scroll.getScrollY(), scroll.getScrollY() > early && early > 0);

        // A second click while isStarted is true starts no new service.
        tici.findViewById(R.id.start_service_btn).performClick();
        assertNull("no second start while it runs", shadowOf(tici).getNextStartedService());

        // Close makes the service stop itself. After destroy, the flag is cleared and the overlay
        // view is removed.
        overlay.findViewById(R.id.float_close).performClick();
        assertTrue(shadowOf(service).isStoppedBySelf());
        running.destroy();
        assertFalse(FloatingService.isStarted);
        assertTrue(overlays(service).isEmpty());
    }
}
