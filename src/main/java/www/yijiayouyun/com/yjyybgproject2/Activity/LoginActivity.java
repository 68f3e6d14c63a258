/*
 * Signs the user in with a phone number and an SMS code. getSmsCode asks the server to send a
 * code, then disables the send button and runs a 60-second countdown on it. login posts the number
 * and code. On success it stores the returned access and refresh tokens, calls activeUser and
 * closes the screen. The back key is swallowed, so the screen can only be left through a
 * successful login.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.bumptech.glide.Glide;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import www.yijiayouyun.com.yjyybgproject2.Base.BaseActivity;
import www.yijiayouyun.com.yjyybgproject2.Base.MyApplication;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.SPUtil;
import www.yijiayouyun.com.yjyybgproject2.utils.StringUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.ToastUtil;
import www.yijiayouyun.com.yjyybgproject2.utils.WXUtils;

public class LoginActivity extends BaseActivity {

    /**
     * The two inputs that getSmsCode and login read on every click.
     */
    private EditText mEditMobile, mEditSmsCode;
    /**
     * Kept as a field so the same listener can be taken off the send button and put back when the
     * countdown ends.
     */
    private View.OnClickListener mListener;
    private LinearLayout sms_code_btn;//获取验证码按钮
    private TextView tv_smscode_btn_text;//验证码提示文本

    private ImageView iv_login_bg;


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning true consumes every back-key event, both press and release, so the activity is
        // never finished by back.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_login);
        super.onCreate(savedInstanceState);

        iv_login_bg = (ImageView) this.findViewById(R.id.iv_login_bg);

        mEditMobile = (EditText) this.findViewById(R.id.ed_mobile);
        mEditSmsCode = (EditText) this.findViewById(R.id.ed_sms_code);
        sms_code_btn = (LinearLayout) this.findViewById(R.id.sms_code_btn);
        tv_smscode_btn_text = (TextView) this.findViewById(R.id.tv_smscode_btn_text);

        // Checks whether the package with this id is installed and, if so, shows a notice. The
        // positive button has an empty handler, so the dialog is only dismissed.
        boolean isInstalled = WXUtils.checkAppInstalled(MyApplication.getContext(), "www.yijiayouyun.com.yjyybgproject");
        if (isInstalled) {
            new AlertDialog.Builder(this).setTitle("提示")
                    .setMessage("由于更好的用户体验，目前平台已升级，已升级的用户请自行卸载下旧版日进斗米，感谢您的支持！")
                    .setIcon(R.mipmap.ic_launcher)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create().show();
        }
        Glide.with(MyApplication.getContext()).load("https://static.example/static/images/login_bg.png").into(iv_login_bg);

        LinearLayout login_btn = (LinearLayout) this.findViewById(R.id.tv_login_btn);
        login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    login();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        mListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    getSmsCode();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        sms_code_btn.setOnClickListener(mListener);
    }

    //获取验证码倒计时
    private void startCountTimer(int seconds) {
        // Counts down from seconds × 1000 ms, ticking once per second. The button text shows the
        // remaining whole seconds until onFinish restores the label and the listener.
        CountDownTimer cdt = new CountDownTimer(seconds * 1000, 1000) {
            @Override
            public void onTick(long l) {
                // Integer division truncates the remaining time. A tick at 59 980 ms shows "59s",
                // and one under 1 000 ms gives 0 and takes the restore branch.
                int count = (int) (l / 1000);
                // A tick that sees zero gives the send button its listener back, and so does
                // onFinish when the countdown ends.
                if (count <= 0) {

                    tv_smscode_btn_text.setText("获取验证码");
                    sms_code_btn.setOnClickListener(mListener);//验证码可以点击

                } else {

                    tv_smscode_btn_text.setText(count + "s");

                }
            }

            @Override
            public void onFinish() {
                tv_smscode_btn_text.setText("获取验证码");
                sms_code_btn.setOnClickListener(mListener);//验证码可以点击
            }
        };
        cdt.start();
    }

    //获取验证码
    private void getSmsCode() throws JSONException {
        String mobile = mEditMobile.getText().toString();
        if (TextUtils.isEmpty(mobile)) {
            ToastUtil.show(MyApplication.getContext(), "请输入手机号");
            return;
        }

        String send_sms_code_url = "https://api.example/v1/sms/send";
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("mobile", mobile);

        AndroidNetworking.post(send_sms_code_url)
                .addJSONObjectBody(jsonObject)
                .setTag("send_sms_cdoe")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.d("send_sms_cdoe", response.toString());
                        com.alibaba.fastjson.JSONObject body = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
                        // Only a 200 code in the body disables the button and starts the
                        // countdown. A non-200 code shows the server's msg, and the button stays
                        // clickable.
                        if (body.getIntValue("code") == HttpURLConnection.HTTP_OK) {
                            //60 ---秒后再点击获取验证码
                            sms_code_btn.setOnClickListener(null);
                            startCountTimer(60);
                            ToastUtil.show(MyApplication.getContext(), "已发送");
                        } else {
                            ToastUtil.show(MyApplication.getContext(), body.getString("msg"));
                        }
                    }

                    @Override
                    public void onError(ANError error) {

                    }
                });
    }

    /**
     * 用户登录
     */
    private void login() throws JSONException {
        String mobile = mEditMobile.getText().toString();
        String sms_code = mEditSmsCode.getText().toString();

        if (TextUtils.isEmpty(mobile)) {
            ToastUtil.show(MyApplication.getContext(), "请输入手机号");
            return;
        }

        if (TextUtils.isEmpty(sms_code)) {
            ToastUtil.show(MyApplication.getContext(), "请输入验证码");
            return;
        }

        String login_url = "https://api.example/v1/user/reglogin";
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("mobile", mobile);
        jsonObject.put("sms_code", sms_code);

        AndroidNetworking.post(login_url)
                .addJSONObjectBody(jsonObject)
                .setTag("login")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        com.alibaba.fastjson.JSONObject body = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
                        // Success is judged by the code field inside the JSON body, not by the
                        // HTTP status of the reply.
                        if (body.getIntValue("code") == HttpURLConnection.HTTP_OK) {
                            com.alibaba.fastjson.JSONObject json = body.getJSONObject("data");
                            // With an empty data object nothing is stored and the screen stays
                            // open, and no message is shown.
                            if (!json.isEmpty()) {
                                // Both tokens are saved before activeUser runs, and activeUser
                                // takes its Authorization header from StringUtils.getToken(true).
                                SPUtil.putString("access_token", json.getString("access_token"), MyApplication.getContext());
                                SPUtil.putString("refresh_token", json.getString("refresh_token"), MyApplication.getContext());
                                activeUser();//激活用户
                                // The screen closes right after activeUser sends its request and
                                // does not wait for the reply. The activation callback can only
                                // show a toast.
                                finish();
                            }
                        } else {
                            ToastUtil.show(MyApplication.getContext(), body.getString("msg"));
                        }
                    }

                    @Override
                    public void onError(ANError error) {

                    }
                });
    }

    /**
     * Posts an empty JSON body with the Authorization header. The reply is only checked so that a
     * non-200 code can show the server's msg as a toast.
     */
    public void activeUser() {
        String active_user_url = "https://api.example/v1/user/active";
        JSONObject jsonObject = new JSONObject();
        AndroidNetworking.post(active_user_url)
                .addJSONObjectBody(jsonObject)
                .addHeaders("Authorization", StringUtils.getToken(true))
                .setTag("active_user")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("active_user", response.toString());
                        com.alibaba.fastjson.JSONObject body = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
                        if (body.getIntValue("code") != HttpURLConnection.HTTP_OK) {
                            ToastUtil.show(MyApplication.getContext(), body.getString("msg"));
                        }
                    }

                    @Override
                    public void onError(ANError error) {

                    }
                });
    }
}
