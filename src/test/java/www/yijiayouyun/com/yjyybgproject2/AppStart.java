/*
 * Launches the app's launcher activity against the backend stub loaded with the example data file.
 * It is a manual entry point, not a check. It starts the stub, moves the clock forward, then
 * builds whatever activity the manifest marks as launcher. It runs the main looper for about a
 * second so network answers land. Then it prints the visible text of the screen, and of a showing
 * dialog if there is one. It renders the last printed view to a PNG.
 */
package www.yijiayouyun.com.yjyybgproject2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import stubs.backend.BackendStub;

/**
 * The start (see README): runs the backend stand-in with stubs/example-data.json, launches the
 * manifest's launcher activity under Robolectric, prints what the screen shows and writes
 * target/start.png. It is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The whole data file is read as UTF-8 and handed to the stub as its answers.
        BackendStub server = BackendStub.start(new String(Files.readAllBytes(Paths.get("stubs/example-data.json")), "UTF-8"));
        server.useAsServer();
        // a device that has been up for a while (Robolectric's clock starts at boot)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        // The launcher class is resolved from the manifest, so this keeps working if the launcher
        // activity changes.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Fifty rounds of idling and 20 ms sleeps give background requests about a second to
        // answer and post back to the main thread.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        System.out.println("== " + activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        print(root);
        // Only the latest dialog is printed, and only if it is still showing; it then becomes the
        // view that is rendered instead of the activity.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            root = dialog.getWindow().getDecorView();
            print(root);
        }
        // Each size is raised to at least 1, because a bitmap cannot be created with a zero width
        // or height, as a view that was never laid out would have.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The canvas is filled white first so transparent areas of the screen don't come out
        // transparent in the PNG.
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen written to target/start.png");
        server.stop();
    }

    /**
     * Prints the non-empty text of every TextView in a depth-first walk, skipping any view that is
     * not VISIBLE together with all its children.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
