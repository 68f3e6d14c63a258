/*
 * Small static helpers: an uppercase hex MD5 of UTF-8 text, parsing string arrays to ints,
 * converting between epoch-second strings and formatted dates, rounding to at most two decimals,
 * and converting between dp and px with the display density.
 */
package www.yijiayouyun.com.yjyybgproject2.utils;

import android.content.Context;

import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MathUtils {
    //MD5 摘要，返回大写十六进制
    public static String MD5(String inStr) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte mBytes[] = inStr.getBytes("utf-8");
            byte[] md5Bytes = md5.digest(mBytes);
            return toHex(md5Bytes);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
        StringBuilder ret = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // The & 0x0f is needed because >> keeps the sign. For the byte -1, -1 >> 4 is -1,
            // masking gives 15 and so 'F', and the low half also gives 'F', so the output is "FF".
            ret.append(HEX_DIGITS[(bytes[i] >> 4) & 0x0f]);
            ret.append(HEX_DIGITS[bytes[i] & 0x0f]);
        }
        return ret.toString();
    }

    public static int[] StringToInt(String[] arry) {
        int[] result = new int[arry.length];
        for (int i = 0; i < arry.length; i++) {
            // A single non-integer entry throws NumberFormatException, and no partial array is
            // returned.
            result[i] = Integer.parseInt(arry[i]);
        }
        return result;
    }

    public static String timeStamp2Date(String seconds_str, String format) {
        if (seconds_str != null && !seconds_str.isEmpty() && !seconds_str.equals("null")) {
            String value;
            if (format == null || format.isEmpty()) {
                value = "yyyy-MM-dd HH:mm:ss";
            } else {
                value = format;
            }
            SimpleDateFormat sdf = new SimpleDateFormat(value);
            // The input is in seconds and is scaled to milliseconds, so "60" becomes 60000 ms.
            // Null, empty or "null" input gives "". Non-numeric text throws.
            return sdf.format(new Date(Long.valueOf(seconds_str) * 1000));
        } else {
            return "";
        }
    }

    public static String date2TimeStamp(String date_str, String format) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            // Returns epoch milliseconds, not seconds, as text. A parse failure or bad pattern
            // gives "".
            return String.valueOf(sdf.parse(date_str).getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String twoPoint(String value) {
        Double vd = Double.parseDouble(value);
        DecimalFormat df = new DecimalFormat("#.##");
        // "#.##" drops trailing zeros and rounds half-even, so "3.456" gives "3.46", "3.10" gives
        // "3.1" and "2" gives "2".
        return df.format(vd);
    }

    public static int convertDpToPixel(int dp, Context context) {
        float px = dp * context.getResources().getDisplayMetrics().density;
        // The cast truncates: 3 dp at density 1.5 is 4.5 px, which returns 4.
        return (int) px;
    }

    public static int convertPixelToDp(int px, Context context) {
        float dp = px / context.getResources().getDisplayMetrics().density;
        // Also truncates: 5 px at density 2 is 2.5, which returns 2.
        return (int) dp;
    }
}
