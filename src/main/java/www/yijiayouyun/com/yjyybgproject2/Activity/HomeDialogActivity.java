/*
 * Shows a promotional dialog screen that records when it was opened, fetches a free-trial offer,
 * and lets the user either claim that trial or start a payment for an agent application. onCreate
 * stores the open time in shared preferences, binds the views, wires the three buttons and then
 * calls requestLingqu. Only requestLingqu's response writes lingqu_id, and requestData and lingqu
 * both send that value as the "id" field, so the trial fetch must finish before either button
 * sends a real id. All three requests post JSON with the token from StringUtils.getToken(true) and
 * re-parse the reply with fastjson to read code, msg and data.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.bumptech.glide.Glide;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import www.yijiayouyun.com.yjyybgproject2.Base.BaseActivity;
import www.yijiayouyun.com.yjyybgproject2.Base.MyApplication;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.SPUtil;
import www.yijiayouyun.com.yjyybgproject2.utils.StringUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.ToastUtil;
import www.yijiayouyun.com.yjyybgproject2.utils.WXUtils;

public class HomeDialogActivity extends BaseActivity {

    private LinearLayout close_btn;
    private LinearLayout pay_btn;
    private LinearLayout lingqu_btn;
    private ImageView iv_invent_bg;
    private TextView tv_lingqu_text;

    /**
     * Trial offer id taken from the requestLingqu response. It stays 0 until that response
     * arrives, so a tap on pay or claim before then sends id 0.
     */
    int lingqu_id=0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so BaseActivity's setup runs with this content
        // view already in place. The timestamp saved just after is in whole seconds since the
        // epoch, cast to int and stored as text; for example, 5,999 ms becomes "5".
        setContentView(R.layout.activity_home_dialog);
        super.onCreate(savedInstanceState);

        //记录到sp中的时间戳
        SPUtil.putString("home_dialog_timestamp", ((int) (new Date().getTime() / 1000)) + "", MyApplication.getContext());

        lingqu_btn = (LinearLayout) findViewById(R.id.lingqu_btn);
        tv_lingqu_text = (TextView) findViewById(R.id.tv_lingqu);
        close_btn = (LinearLayout) findViewById(R.id.close_btn);
        pay_btn = (LinearLayout) findViewById(R.id.pay_btn);
        iv_invent_bg = (ImageView) findViewById(R.id.iv_invent_bg);
        // Glide loads the image asynchronously with the application context, so the request is
        // tied to the application's lifecycle rather than to this activity's.
        Glide.with(MyApplication.getContext()).load("https://assets.storage.example/home_dialog_image.png").into(iv_invent_bg);



        pay_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // A JSONException can only come from building the request body; it is logged,
                    // and the tap then does nothing more.
                    requestData();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HomeDialogActivity.this.finish();
                // Called right after finish so the closing animation replaces the default exit
                // transition; 0 means the screen underneath gets no enter animation.
                overridePendingTransition(0, R.anim.anim_bottom_top_close);
            }
        });

        lingqu_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    lingqu();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        //请求领取信息
        try {
            // Runs once per creation. Its response decides whether the claim button stays visible
            // and what its label says.
            requestLingqu();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    //领取代理
    public void requestData() throws JSONException {
        // Posts lingqu_id. On code 200 with a data object, it passes data.wxpay_params to
        // WXUtils.wxPay with the tag "agent_pay"; any other code toasts the server's msg. A 200
        // reply with no data does nothing.
        String url="https://api.backend.example/v1/agent/apply";

        JSONObject jsonObject=new JSONObject();
        jsonObject.put("id",lingqu_id);


        AndroidNetworking.post(url)
                .addJSONObjectBody(jsonObject)
                .addHeaders("Authorization", StringUtils.getToken(true))
                .setTag("my_trade_task")
                .setPriority(Priority.MEDIUM)
                .build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {

                Log.d("my_trade_task",response.toString());

                // The org.json reply is serialized and parsed again as fastjson so getIntValue can
                // be used. getIntValue gives 0 when code is missing, and 0 falls into the else
                // branch.
                com.alibaba.fastjson.JSONObject jsonObject = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());


                if (jsonObject.getIntValue("code")==200){

                    if (jsonObject.get("data")!=null){
                        com.alibaba.fastjson.JSONObject inner_data = jsonObject.getJSONObject("data");

                        WXUtils.wxPay(inner_data.getJSONObject("wxpay_params"),"agent_pay");

                    }
                }else{

                    ToastUtil.show(MyApplication.getContext(),jsonObject.getString("msg"));

                }


            }

            @Override
            public void onError(ANError anError) {

            }
        });
    }


    //领取免费体验
    public void lingqu() throws JSONException {
        // Claims the trial identified by lingqu_id. Success only shows a toast and changes no view
        // or field, so the claim button stays visible and can be tapped again.
        String url="https://api.backend.example/v1/agent/trial/log/add";

        JSONObject jsonObject=new JSONObject();
        jsonObject.put("id",lingqu_id);


        AndroidNetworking.post(url)
                .addJSONObjectBody(jsonObject)
                .addHeaders("Authorization", StringUtils.getToken(true))
                .setTag("my_trade_task")
                .setPriority(Priority.MEDIUM)
                .build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {

                Log.d("app_log",response.toString());

                com.alibaba.fastjson.JSONObject jsonObject = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());


                if (jsonObject.getIntValue("code")==200){

                    ToastUtil.show(MyApplication.getContext(),"领取成功");

                }else {

                    ToastUtil.show(MyApplication.getContext(),jsonObject.getString("msg"));

                }


            }

            @Override
            public void onError(ANError anError) {

            }
        });
    }


    //请求领取信息
    public void requestLingqu() throws JSONException {
        // The body is an empty JSON object, so the Authorization header is the only per-user data
        // in this request.
        String url="https://api.backend.example/v1/agent/trial/get";

        JSONObject jsonObject=new JSONObject();


        AndroidNetworking.post(url)
                .addJSONObjectBody(jsonObject)
                .addHeaders("Authorization", StringUtils.getToken(true))
                .setTag("my_trade_task")
                .setPriority(Priority.MEDIUM)
                .build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {

                Log.d("app_log",response.toString());

                com.alibaba.fastjson.JSONObject jsonObject = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());


                if (jsonObject.getIntValue("code")==200){

                    if (jsonObject.get("data")!=null){
                        com.alibaba.fastjson.JSONObject inner_data = jsonObject.getJSONObject("data");
                        // Example: data {id: 7, days: 3} sets lingqu_id to 7 and puts 3 into the
                        // button label. When data is null, the else branch hides the claim button
                        // instead.
                        lingqu_id=inner_data.getIntValue("id");
                        tv_lingqu_text.setText("领取"+inner_data.getIntValue("days")+"天免费体验包");

                    }else {
                        lingqu_btn.setVisibility(View.GONE);
                    }
                }else{

                    ToastUtil.show(MyApplication.getContext(),jsonObject.getString("msg"));

                }


            }

            @Override
            public void onError(ANError anError) {

            }
        });
    }
}
