/*
 * Admin sign-in screen with a role-switch shortcut. login checks that account and password are
 * filled, posts them to the admin login endpoint and, on code 200 with a non-empty data object,
 * stores the admin access and refresh tokens through SPUtil and opens AdminChooseActivity. The
 * navigation-bar button opens ChangeUserDialog, whose returned id goes to changeUserReq. That
 * request fetches a user token for the id with the admin token and installs it through
 * MyApplication.setAccessToken. Network errors in both requests produce no feedback.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import www.yijiayouyun.com.yjyybgproject2.Base.BaseActivity;
import www.yijiayouyun.com.yjyybgproject2.Base.MyApplication;
import www.yijiayouyun.com.yjyybgproject2.Dialog.ChangeUserDialog;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.SPUtil;
import www.yijiayouyun.com.yjyybgproject2.utils.StringUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.ToastUtil;

public class AdminLoginActivity extends BaseActivity {

    private EditText mEditMobile, mEditPwd;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_admin_login);
        super.onCreate(savedInstanceState);

        mEditMobile = findViewById(R.id.ed_mobile);
        mEditPwd = findViewById(R.id.ed_pwd);

        LinearLayout login_btn = findViewById(R.id.tv_login_btn);
        login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    login();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // tv_nav_right is inherited from BaseActivity and is relabelled here as the role-switch
        // button.
        tv_nav_right.setText("切换角色");
        tv_nav_right.setTextColor(Color.BLACK);
        tv_nav_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChangeUserDialog changeUserDialog = new ChangeUserDialog(AdminLoginActivity.this, R.style.my_dialog);
                // The dialog calls back with the entered user id, which is forwarded unchanged to
                // changeUserReq.
                changeUserDialog.setClickListener(new ChangeUserDialog.OnClickListener() {
                    @Override
                    public void finishBtnCallback(String userId) {
                        try {
                            changeUserReq(userId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                changeUserDialog.show();
            }
        });
    }

    /**
     * userId must be a decimal integer string, as it is parsed before the request is built. On
     * code 200 the returned access token becomes the app's current token via
     * MyApplication.setAccessToken, a success toast is shown and this screen closes; any other
     * code shows the server's msg and the screen stays.
     */
    public void changeUserReq(String userId) throws JSONException {
        JSONObject requestJSON = new JSONObject();
        requestJSON.put("id", Integer.parseInt(userId));

        // Sent with the admin token from StringUtils.getAdminToken rather than the ordinary user
        // token.
        AndroidNetworking.post("https://admin.service.example/v1/user/token/fetch")
                .addJSONObjectBody(requestJSON)
                .addHeaders("Authorization", StringUtils.getAdminToken(true))
                .setTag("change_user")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("change_user", String.valueOf(response.optInt("code")));
                        com.alibaba.fastjson.JSONObject responseJSON = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
                        if (responseJSON.getIntValue("code") == 200) {
                            com.alibaba.fastjson.JSONObject dataObj = responseJSON.getJSONObject("data");
                            String access_token = dataObj.getString("access_token");
                            String refresh_token = dataObj.getString("refresh_token");
                            MyApplication.setAccessToken(access_token);
                            ToastUtil.show(MyApplication.getContext(), "用户切换成功");
                            finish();
                        } else {
                            ToastUtil.show(MyApplication.getContext(), responseJSON.getString("msg"));
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                    }
                });
    }

    /**
     * Empty account or password stops with a toast before any request. The login request carries
     * no Authorization header, unlike the other requests in this screen.
     */
    private void login() throws JSONException {
        String mobile = mEditMobile.getText().toString();
        String pwd = mEditPwd.getText().toString();

        if (TextUtils.isEmpty(mobile)) {
            ToastUtil.show(MyApplication.getContext(), "请输入账号");
            return;
        }

        if (TextUtils.isEmpty(pwd)) {
            ToastUtil.show(MyApplication.getContext(), "请输入密码");
            return;
        }

        JSONObject requestJSON = new JSONObject();
        requestJSON.put("username", mobile);
        requestJSON.put("password", pwd);

        AndroidNetworking.post("https://admin.service.example/v1/admin/login")
                .addJSONObjectBody(requestJSON)
                .setTag("admin_login")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("admin_login", String.valueOf(response.optInt("code")));
                        com.alibaba.fastjson.JSONObject responseJSON = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
                        if (responseJSON.getIntValue("code") == 200) {
                            com.alibaba.fastjson.JSONObject dataObj = responseJSON.getJSONObject("data");

                            // A code-200 reply with an empty data object does nothing: no tokens
                            // are saved, no toast appears and the screen stays open.
                            if (!dataObj.isEmpty()) {
                                String access_token = dataObj.getString("access_token");
                                String refresh_token = dataObj.getString("refresh_token");

                                //本地存token：
                                SPUtil.putString("admin_access_token", access_token, MyApplication.getContext());
                                SPUtil.putString("admin_refresh_token", refresh_token, MyApplication.getContext());

                                // Tokens are saved before leaving, and this screen is finished so
                                // that going back from AdminChooseActivity does not return to the
                                // login form.
                                finish();
                                Intent it = new Intent(MyApplication.getContext(), AdminChooseActivity.class);
                                startActivity(it);
                            }
                        } else {
                            ToastUtil.show(MyApplication.getContext(), responseJSON.getString("msg"));
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                    }
                });
    }
}
