/*
 * Helpers for auth headers, JWT claims and number formatting. The token helpers read access_token
 * or admin_access_token from SPUtil. claims decodes the payload part of a JWT, so the user id,
 * roles and admin flag are read locally without a server call.
 */
package www.yijiayouyun.com.yjyybgproject2.utils;

import android.util.Base64;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import www.yijiayouyun.com.yjyybgproject2.Base.MyApplication;

public class StringUtils {

    //isBearer为true时返回Authorization头的值
    public static String getToken(boolean isBearer) {
        String token = SPUtil.getString("access_token", "", MyApplication.getContext());
        return isBearer ? "Bearer " + token : token;
    }

    public static String getAdminToken(boolean isBearer) {
        String token = SPUtil.getString("admin_access_token", "", MyApplication.getContext());
        return isBearer ? "Bearer " + token : token;
    }

    //jwt的payload  解析失败返回空对象
    static JSONObject claims(String token) {
        try {
            // A JWT is header.payload.signature, and index 1 is the base64url payload; a token
            // with no dot throws here and falls to the catch.
            String payload = token.split("\\.")[1];
            byte[] bytes = Base64.decode(payload, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            JSONObject claims = JSONObject.parseObject(new String(bytes, StandardCharsets.UTF_8));
            // fastjson returns null for blank text; an empty object takes its place so callers
            // never get null.
            return claims == null ? new JSONObject() : claims;
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public static String getUserId() {
        return claims(getToken(false)).getString("uid");
    }

    public static List<String> getUserRoles() {
        List<String> roles = new ArrayList<>();
        // A missing roles claim gives an empty list; each role is converted with String.valueOf,
        // so numeric roles become strings.
        JSONArray array = claims(getToken(false)).getJSONArray("roles");
        if (array != null) {
            for (Object role : array) {
                roles.add(String.valueOf(role));
            }
        }
        return roles;
    }

    public static boolean getIsAdmin() {
        // getBooleanValue gives false when is_admin is absent or the token cannot be parsed.
        return claims(getToken(false)).getBooleanValue("is_admin");
    }

    //分转元  保留两位小数
    public static String priceText(int price) {
        // valueOf(price, 2) reads price as hundredths, so 1234 becomes "12.34" and 5 becomes
        // "0.05".
        return BigDecimal.valueOf(price, 2).toPlainString();
    }

    //秒数转 时:分:秒
    public static String formatLongToTimeStr(long seconds) {
        // Hours are not capped at 24: 3725 gives "01:02:05" and 90000 gives "25:00:00".
        return String.format(Locale.CHINA, "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }
}
