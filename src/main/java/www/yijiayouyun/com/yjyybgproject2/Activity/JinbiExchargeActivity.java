/*
 * Exchanges a typed number of points through the server. As the user types, a second field
 * previews the amount divided by 100, and a confirm button posts the exchange. onCreate makes the
 * nav-bar right text open the exchange log screen, wires the text watcher and button, then calls
 * reqUserInfo to load the balance into mJinbiCount and the count label. excharge checks input
 * against that cached balance before posting, and after a successful exchange calls reqUserInfo
 * again so the label and the cap follow the server's new balance.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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

public class JinbiExchargeActivity extends BaseActivity {

    private EditText edit_jinbi;
    private EditText edit_qian;

    private TextView tv_jinbi_count;
    private LinearLayout sure_btn;
    /**
     * Last balance loaded by reqUserInfo. It is 0 until the first successful response, so until
     * then excharge rejects any positive amount.
     */
    private int mJinbiCount=0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_jinbi_excharge);
        // tv_nav_right, inherited from BaseActivity, is only used after super.onCreate returns,
        // with the layout already set.
        super.onCreate(savedInstanceState);

        tv_nav_right.setText("兑换记录");
        tv_nav_right.setTextColor(Color.parseColor("#000000"));

        tv_nav_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MyApplication.getContext(), JinbiExchargeLogActivity.class);
                startActivity(intent);
            }
        });


        sure_btn = (LinearLayout) findViewById(R.id.sure_btn);
        tv_jinbi_count = (TextView) findViewById(R.id.tv_jinbi_count);
        edit_jinbi = (EditText) findViewById(R.id.edit_jinbi);
        edit_qian = (EditText) findViewById(R.id.edit_qian);

        edit_jinbi.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Clearing the input shows "0" rather than leaving the second field empty.
                if (TextUtils.isEmpty(charSequence)) {
                    edit_qian.setText("0");
                }else{
                    // Integer division truncates: 250 gives 2 and 99 gives 0, and that whole
                    // number is passed to StringUtils.priceText for display.
                    int qian=Integer.parseInt(charSequence.toString())/100;

                    edit_qian.setText(StringUtils.priceText(qian));

                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });




        sure_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    excharge();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });




        // Loads the balance that both the label and the excharge limit depend on.
        reqUserInfo();
    }


    /**
     * Copies data.points from the user-info reply into both the label and mJinbiCount. If points
     * is absent, both keep their earlier values; a non-200 code only toasts msg.
     */
    public  void reqUserInfo(){
        String url="https://api.backend.example/v1/user/info";
        JSONObject jsonObject=new JSONObject();
        AndroidNetworking.post(url)
                .addHeaders("Authorization", StringUtils.getToken(true))
                .addJSONObjectBody(jsonObject)
                .setTag("userinfo")
                .setPriority(Priority.MEDIUM)
                .build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {

                Log.d("app_log",response.toString());
                com.alibaba.fastjson.JSONObject jsonObject = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());


                if (jsonObject.getIntValue("code")==200){

                   com.alibaba.fastjson.JSONObject data = jsonObject.getJSONObject("data");

                    data.getJSONObject("user");
                    if (data.get("points")!=null){
                        tv_jinbi_count.setText(""+data.getIntValue("points"));
                        mJinbiCount=data.getIntValue("points");
                    }

                }else{

                    ToastUtil.show(MyApplication.getContext(), jsonObject.getString("msg"));
                }



            }

            @Override
            public void onError(ANError anError) {

            }
        });
    }




    /**
     * Validates locally before posting: empty input toasts and returns, and an amount above
     * mJinbiCount toasts and returns. Example: with a balance of 500, input 600 stops here, while
     * input 500 is sent as points 500.
     */
    public  void excharge() throws JSONException {
        String jinbi=edit_jinbi.getText().toString();

        if (TextUtils.isEmpty(jinbi)) {
            ToastUtil.show(MyApplication.getContext(), "请填写兑换的金币数量");
            return;
        }

        if (Integer.parseInt(jinbi)>mJinbiCount){

            ToastUtil.show(MyApplication.getContext(), "兑换数量大于可兑换数量");
            return;
        }

        String url="https://api.backend.example/v1/user/points/exchange";
        JSONObject jsonObject=new JSONObject();
        jsonObject.put("points",Integer.parseInt(jinbi));
        AndroidNetworking.post(url)
                .addHeaders("Authorization", StringUtils.getToken(true))
                .addJSONObjectBody(jsonObject)
                .setTag("userinfo")
                .setPriority(Priority.MEDIUM)
                .build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {

                Log.d("app_log",response.toString());
                com.alibaba.fastjson.JSONObject jsonObject = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());


                if (jsonObject.getIntValue("code")==200){
                    ToastUtil.show(MyApplication.getContext(), "兑换成功");
                    // Reloads the balance so the label and the limit used by the next excharge
                    // call match the server after the exchange.
                    reqUserInfo();

                }else{

                    ToastUtil.show(MyApplication.getContext(), jsonObject.getString("msg"));
                }



            }

            @Override
            public void onError(ANError anError) {
                // Unlike the user-info request, a failed exchange request shows its error message
                // to the user.
                ToastUtil.show(MyApplication.getContext(), anError.getMessage());
            }
        });
    }
}
