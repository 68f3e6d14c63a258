/*
 * Turns a drawable resource into a Bitmap, and downloads an image URL on a worker thread into
 * DCIM/Camera while a progress dialog is shown. donwloadImg, saveFileRunnable, saveFile and
 * messageHandler pass the context, path, bitmap and result message through static fields, so
 * donwloadImg must run first. Only one save should be in flight at a time.
 */
package www.yijiayouyun.com.yjyybgproject2.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.UUID;

public class ImageUtils {
    private static final String TAG = "PictureActivity";
    private static ProgressDialog mSaveDialog = null;
    private static String mSaveMessage = "失败";
    private static String filePath;
    private static Bitmap mBitmap;
    private static Context context;

    /**
     * Above Lollipop the drawable is drawn at its intrinsic size onto an ARGB_8888 canvas.
     * Otherwise the id is decoded as a raster resource.
     */
    public static Bitmap getBitmap(Context context, int vectorDrawableId) {
        Bitmap bitmap = null;
        // Since the check is strictly greater than LOLLIPOP, API 21 itself takes the decode
        // branch.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            Drawable vectorDrawable = context.getDrawable(vectorDrawableId);
            bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                    vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            vectorDrawable.draw(canvas);
        } else {
            bitmap = BitmapFactory.decodeResource(context.getResources(), vectorDrawableId);
        }
        return bitmap;
    }

    /**
     * The context and path are stored for the runnable and the handler to read later. The final
     * true makes the dialog indeterminate.
     */
    public static void donwloadImg(Context ctx, String path) {
        context = ctx;
        filePath = path;
        mSaveDialog = ProgressDialog.show(context, "保存图片", "图片正在保存中，请稍等...", true);
        new Thread(saveFileRunnable).start();
    }

    /**
     * 获取bitmap并保存
     */
    private static Runnable saveFileRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // With an empty path nothing is downloaded, and saveFile gets whatever mBitmap
                // already holds. A null bitmap fails inside saveFile and is reported by the
                // generic catch.
                if (!TextUtils.isEmpty(filePath)) {
                    InputStream is = new URL(filePath).openStream();
                    mBitmap = BitmapFactory.decodeStream(is);
                    is.close();
                }
                saveFile(mBitmap);
                mSaveMessage = "图片保存成功！";
            } catch (IOException e) {
                mSaveMessage = "图片保存失败！";
                e.printStackTrace();
            } catch (Exception e) {
                mSaveMessage = "图片保存失败！";
                e.printStackTrace();
            }
            // Sent whether saving succeeded or failed, so the dialog is always dismissed. Handling
            // happens on the Looper that messageHandler was bound to when the class was
            // initialized.
            messageHandler.sendMessage(messageHandler.obtainMessage());
        }
    };

    /**
     * 保存文件
     */
    @SuppressWarnings("deprecation")
    public static void saveFile(Bitmap bm) throws IOException {
        File f = new File(Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/");
        if (!f.exists()) {
            f.mkdirs();
        }
        // A random UUID name keeps each save from overwriting earlier ones.
        String fileName = UUID.randomUUID().toString() + ".jpg";
        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/" + fileName);
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
        try {
            // JPEG at quality 80. The finally block closes the stream even if compress throws.
            bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            bos.flush();
        } finally {
            bos.close();
        }
        // Asks the media scanner to index the new file. This uses the static context set by
        // donwloadImg.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(file));
        context.sendBroadcast(intent);
    }

    private static Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mSaveDialog.dismiss();
            Log.d(TAG, mSaveMessage);
            Toast.makeText(context, mSaveMessage, Toast.LENGTH_SHORT).show();
        }
    };
}
