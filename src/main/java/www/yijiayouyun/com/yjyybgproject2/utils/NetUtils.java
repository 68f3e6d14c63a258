/*
 * Network helpers for the user-side API. refreshToken swaps the stored refresh_token for a new
 * token pair, upload_img posts a file as multipart with the user's bearer token, and the static
 * checks read expiry from the stored JWTs. Results come back through the one Callback set with
 * setCallback, which every request of this instance shares, so it should be set before a request
 * starts. Tokens are read from and written to SPUtil preferences, where StringUtils.getToken later
 * picks up access_token.
 */
package www.yijiayouyun.com.yjyybgproject2.utils;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

import www.yijiayouyun.com.yjyybgproject2.Base.MyApplication;

public class NetUtils {
    /**
     * Optional; each result checks it for null, so without one the outcomes are dropped, except
     * upload failures, which still show a toast.
     */
    private Callback callback;

    public interface Callback {
        //刷新token成功
        void dowork();

        //刷新token失败
        void faillcallback();

        //上传完成  返回服务器上的路径
        void upload_finish(String path);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    //用refresh_token换新的token
    public void refreshToken() {
        JSONObject req = new JSONObject();
        try {
            // A refresh_token that was never stored is sent as the empty default.
            req.put("refresh_token", SPUtil.getString("refresh_token", "", MyApplication.getContext()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AndroidNetworking.post("https://api.example/v1/user/refresh/token")
                .addJSONObjectBody(req)
                .setTag("refresh_token")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        com.alibaba.fastjson.JSONObject json = com.alibaba.fastjson.JSONObject.parseObject(response.toString());
                        com.alibaba.fastjson.JSONObject data = json.getJSONObject("data");
                        // Both tokens are saved only when code is 200 and data is present; a 200
                        // reply without data counts as a failure.
                        if (json.getIntValue("code") == 200 && data != null) {
                            // Stored before dowork runs, so code run from dowork already reads the
                            // new access token through StringUtils.getToken.
                            SPUtil.putString("access_token", data.getString("access_token"), MyApplication.getContext());
                            SPUtil.putString("refresh_token", data.getString("refresh_token"), MyApplication.getContext());
                            if (callback != null) {
                                callback.dowork();
                            }
                        } else if (callback != null) {
                            callback.faillcallback();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        if (callback != null) {
                            callback.faillcallback();
                        }
                    }
                });
    }

    //上传图片
    public void upload_img(String path, String type) {
        // type is appended to the query string, and the file goes under the multipart field
        // "file".
        AndroidNetworking.upload("https://api.example/v1/upload?type=" + type)
                .addMultipartFile("file", new File(path))
                .addHeaders("Authorization", StringUtils.getToken(true))
                .setTag("upload_img")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        com.alibaba.fastjson.JSONObject json = com.alibaba.fastjson.JSONObject.parseObject(response.toString());
                        if (json.getIntValue("code") == 200) {
                            if (callback != null) {
                                // On success data holds the path of the uploaded file on the
                                // server, handed to the callback as a string.
                                callback.upload_finish(json.getString("data"));
                            }
                        } else {
                            // Upload failures only show a toast; faillcallback is used for token
                            // refresh alone.
                            ToastUtil.show(MyApplication.getContext(), json.getString("msg"));
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        ToastUtil.show(MyApplication.getContext(), anError.getMessage());
                    }
                });
    }

    public static boolean isTokenExpire() {
        return isExpire(SPUtil.getString("access_token", "", MyApplication.getContext()));
    }

    public static boolean isRefreshTokenExpire() {
        return isExpire(SPUtil.getString("refresh_token", "", MyApplication.getContext()));
    }

    //exp(秒)已过  或者token无法解析  都算过期
    private static boolean isExpire(String token) {
        // A missing or unparsable token gives an empty claims object, whose getLongValue("exp") is
        // 0, so it always counts as expired. exp is in seconds, so with exp 1000 and a current
        // time of 1000 s the token is already expired.
        return StringUtils.claims(token).getLongValue("exp") <= System.currentTimeMillis() / 1000;
    }
}
