// Stand-in for the PictureSelector 2.x library (com.luck.picture.lib): only the members this app calls.
// Opens the system picker (ACTION_GET_CONTENT, image/*) and turns the picked Uri into a local file path.
package com.luck.picture.lib;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class PictureSelector {

    // The app context kept from create(), used to copy picked content into the cache dir.
    private static Context sAppContext;

    private final Activity mActivity;

    private PictureSelector(Activity activity) {
        mActivity = activity;
    }

    public static PictureSelector create(Activity activity) {
        sAppContext = activity.getApplicationContext();
        return new PictureSelector(activity);
    }

    /**
     * The type is ignored here, and forResult always asks the system picker for images.
     */
    public PictureSelector openGallery(int mimeType) {
        return this;
    }

    /**
     * The count is ignored here. The system picker returns one image, so obtainMultipleResult
     * never gives more than one item. PictureSelector lets the user pick up to this many.
     */
    public PictureSelector maxSelectNum(int maxSelectNum) {
        return this;
    }

    public void forResult(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        mActivity.startActivityForResult(intent, requestCode);
    }

    public static List<LocalMedia> obtainMultipleResult(Intent data) {
        List<LocalMedia> result = new ArrayList<>();
        String path = data == null ? null : toPath(data.getData());
        if (path != null) {
            result.add(new LocalMedia(path));
        }
        return result;
    }

    private static String toPath(Uri uri) {
        if (uri == null) {
            return null;
        }
        if (uri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (sAppContext == null) {
            return null;
        }
        File out = new File(sAppContext.getCacheDir(), "picked_" + System.currentTimeMillis() + "_" + Math.abs(uri.hashCode()) + ".jpg");
        try (InputStream in = sAppContext.getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            if (in == null) {
                return null;
            }
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                os.write(buf, 0, n);
            }
        } catch (IOException e) {
            return null;
        }
        return out.getAbsolutePath();
    }
}
