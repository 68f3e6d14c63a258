/*
 * Thin wrapper over one private SharedPreferences file, "share_data", that holds the app's string
 * values such as the tokens. Each write is committed synchronously.
 */
package www.yijiayouyun.com.yjyybgproject2.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SPUtil {
    private static final String FILE_NAME = "share_data";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    //key不存在时返回默认值对象本身
    public static String getString(String key, String defValue, Context context) {
        return sp(context).getString(key, defValue);
    }

    public static void putString(String key, String value, Context context) {
        // commit writes to disk before returning, so the value is saved when the call ends, but it
        // blocks the calling thread.
        sp(context).edit().putString(key, value).commit();
    }

    public static void remove(String key, Context context) {
        sp(context).edit().remove(key).commit();
    }

    /**
     * Clears every key in the file, tokens included.
     */
    public static void removeAll(Context context) {
        sp(context).edit().clear().commit();
    }
}
