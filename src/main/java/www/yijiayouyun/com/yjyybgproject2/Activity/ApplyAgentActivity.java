/*
 * Starts a paid agent application. Tapping the button posts an empty JSON body to the agent-apply
 * endpoint, and on a success code the returned payment parameters go to WXUtils.wxPay. A broadcast
 * receiver registered in onCreate and unregistered in onDestroy listens for a payment-result
 * action and answers it by showing AgentPayResultDialog over this activity. The loading indicator
 * is shown when the request starts and hidden in both callbacks.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.bumptech.glide.Glide;
import com.wang.avi.AVLoadingIndicatorView;

import org.json.JSONException;
import org.json.JSONObject;

import www.yijiayouyun.com.yjyybgproject2.Base.BaseActivity;
import www.yijiayouyun.com.yjyybgproject2.Base.MyApplication;
import www.yijiayouyun.com.yjyybgproject2.Dialog.AgentPayResultDialog;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.StringUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.ToastUtil;
import www.yijiayouyun.com.yjyybgproject2.utils.WXUtils;

public class ApplyAgentActivity extends BaseActivity {
    private LinearLayout apply_agent_btn;
    private ImageView iv_apply_bg;
    /**
     * Shown by requestData and hidden in both onResponse and onError, so it never stays on after a
     * reply or failure.
     */
    private AVLoadingIndicatorView loading_view;
    /**
     * Held in a field so onDestroy unregisters the same instance that onCreate registered.
     */
    private MsgReceiver mBroadcastReceiver;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_apply_agent);
        super.onCreate(savedInstanceState);
        apply_agent_btn = findViewById(R.id.apply_agent_btn);
        iv_apply_bg = findViewById(R.id.iv_apply_bg);
        loading_view = findViewById(R.id.loading_view);
        Glide.with(MyApplication.getContext())
                .load("https://static.example/static/images/rjdm_apply_agent.jpg")
                .into(iv_apply_bg);
        apply_agent_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    requestData();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        //注册广播
        mBroadcastReceiver = new MsgReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("broadcast_msg_agent_payresult_notification");
        // Stays registered for the activity's whole life. The matching unregisterReceiver in
        // onDestroy must remain, because a receiver still registered when the activity is
        // destroyed is leaked.
        registerReceiver(mBroadcastReceiver, filter);
    }

    public void requestData() throws JSONException {
        // The body has no fields. The request is identified only by the Authorization header.
        JSONObject req = new JSONObject();
        loading_view.show();
        AndroidNetworking.post("https://api.example/v1/agent/apply")
                .addJSONObjectBody(req)
                .addHeaders("Authorization", StringUtils.getToken(true))
                .setTag("my_trade_task")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        //解析response
                        Log.d("my_trade_task",response.toString());
                        loading_view.hide();
                        com.alibaba.fastjson.JSONObject jsonObject=(com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
                        int code = jsonObject.getIntValue("code");
                        if(code == 200){
                            // Payment starts only when "data" is non-null. A 200 reply without
                            // data changes nothing visible. The "wxpay_params" object under data
                            // is handed to WXUtils together with the "agent_pay" string.
                            if(jsonObject.get("data") != null){
                                com.alibaba.fastjson.JSONObject wxPayParams = jsonObject.getJSONObject("data").getJSONObject("wxpay_params");
                                WXUtils.wxPay(wxPayParams,"agent_pay");
                            }
                        }else{
                            // Any non-200 code, including 0 for a missing "code", shows the
                            // server's "msg".
                            ToastUtil.show(MyApplication.getContext(),jsonObject.getString("msg"));
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // Only the indicator is hidden. No message is shown on failure.
                        loading_view.hide();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //注销广播
        unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * An inner, non-static class, so it can use ApplyAgentActivity.this as the dialog's context.
     */
    public class MsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is compared again even though the IntentFilter admits only this one
            // action.
            if ("broadcast_msg_agent_payresult_notification".equals(intent.getAction())){
                // A new dialog is built for each broadcast, so repeated broadcasts stack dialogs.
                AgentPayResultDialog dialog = new AgentPayResultDialog(ApplyAgentActivity.this, R.style.my_dialog);
                dialog.setClickListener(new AgentPayResultDialog.OnClickListener() {
                    @Override
                    public void finishBtnCallback() {
                    }
                });
                dialog.show();
                // Touching outside the dialog does not close it. The finish callback set above
                // adds no behaviour of its own.
                dialog.setCanceledOnTouchOutside(false);
            }

        }
    }
}
