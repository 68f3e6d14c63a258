/*
 * Counts the keys held in the default MMKV store.
 */
package www.yijiayouyun.com.yjyybgproject2.utils;

import com.tencent.mmkv.MMKV;

public class MMKVUtils {
    public static long getDbSize() {
        String[] list = MMKV.defaultMMKV().allKeys();
        // A null key array counts as zero keys.
        if (list != null) {
            return list.length;
        }
        return 0;
    }
}
