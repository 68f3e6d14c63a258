/*
 * Lets the user apply to withdraw part of their cash balance. reqData fetches the balance on every
 * resume and keeps it in can_draw_cash for the check in draw. draw reads the entered whole amount,
 * multiplies it by 100 into the server's unit, refuses it if it exceeds the balance, and posts the
 * application, closing the screen on success. The nav bar's right text opens DrawCashLogActivity.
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
import android.widget.TextView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import www.yijiayouyun.com.yjyybgproject2.Base.BaseActivity;
import www.yijiayouyun.com.yjyybgproject2.Base.MyApplication;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.StringUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.ToastUtil;

// 提现
public class DrawCashActivity extends BaseActivity {

    private TextView tv_can_cash;
    private LinearLayout draw_btn;
    private EditText ed_draw_cash;

    /**
     * Balance from the last successful reqData, in the same unit as the server's cash. It stays 0
     * until that response arrives, so any positive amount is refused before then.
     */
    private int can_draw_cash = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_drawcash);
        super.onCreate(savedInstanceState);

        tv_can_cash = (TextView) findViewById(R.id.tv_can_cash);
        draw_btn = (LinearLayout) findViewById(R.id.draw_btn);
        ed_draw_cash = (EditText) findViewById(R.id.ed_draw_cash);

        // tv_nav_title and tv_nav_right are inherited and not looked up here, so they must already
        // be set when super.onCreate returns.
        tv_nav_title.setText("提现");
        tv_nav_right.setText("提现记录");
        tv_nav_right.setTextColor(Color.BLACK);

        tv_nav_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DrawCashActivity.this,DrawCashLogActivity.class);
                startActivity(intent);
            }
        });

        draw_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    draw();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The balance is read again each time the screen comes to the front, including after
        // returning from DrawCashLogActivity, so the check in draw uses a recent value.
        reqData();
    }

    public void reqData() {
        JSONObject jsonObject = new JSONObject();
        AndroidNetworking.post("https://api.cashapp.example/v1/user/info")
                .addHeaders("Authorization", StringUtils.getToken(true))
                .addJSONObjectBody(jsonObject) // posting json
                .setTag("userinfo")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("userinfo_response",response.toString());
                        com.alibaba.fastjson.JSONObject jsonObject1 = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
                        int code = jsonObject1.getIntValue("code");
                        if (code == 200) {
                            com.alibaba.fastjson.JSONObject dataObject = jsonObject1.getJSONObject("data");
                            dataObject.getJSONObject("user");
                            if (dataObject.get("cash") != null) {
                                // can_draw_cash is updated only when the response carries cash;
                                // otherwise the previous value stays.
                                can_draw_cash = dataObject.getIntValue("cash");
                                tv_can_cash.setText(StringUtils.priceText(dataObject.getIntValue("cash")));
                            }
                        } else {
                            ToastUtil.show(MyApplication.getContext(), jsonObject1.getString("msg"));
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                    }
                });
    }

    private void draw() throws JSONException {

        // The amount is typed as a whole number and converted to the server's unit by multiplying
        // by 100.
        String drawcash = ed_draw_cash.getText().toString();
        if (TextUtils.isEmpty(drawcash)) {
            ToastUtil.show(MyApplication.getContext(), "请输入提现金额");
            return;
        }
        int cash = Integer.parseInt(drawcash);
        cash = cash * 100;
        // Example: a balance of 1250 allows 12 (1200) but refuses 13 (1300).
        if (cash>can_draw_cash) {
            ToastUtil.show(MyApplication.getContext(), "提现金额大于可提现金额");
            return;
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cash", cash);
        AndroidNetworking.post("https://api.cashapp.example/v1/user/take/cash/apply")
                .addHeaders("Authorization", StringUtils.getToken(true))
                .addJSONObjectBody(jsonObject) // posting json
                .setTag("draw")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("draw",response.toString());
                        com.alibaba.fastjson.JSONObject jsonObject1 = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
                        int code = jsonObject1.getIntValue("code");
                        // On success the screen closes and returns to the one that started it.
                        // When that is CashLogActivity, its onResume reads the balance again.
                        if (code == 200) {
                            ToastUtil.show(MyApplication.getContext(), "已提交申请");
                            finish();
                        } else {
                            ToastUtil.show(MyApplication.getContext(), jsonObject1.getString("msg"));
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // Network failures show the networking library's error message.
                        ToastUtil.show(MyApplication.getContext(), anError.getMessage());
                    }
                });
    }
}
