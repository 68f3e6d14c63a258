/*
 * Shows the signed-in user's account screen. onCreate binds the layout's views, wires most buttons
 * to open other activities, and sends a user-info request. onResume repeats that request each time
 * the screen returns to the front. The request posts an empty JSON body with the auth token, and
 * its listener fills in the name, balance, reward figures and avatar only when the server answers
 * with code 200. onResume also reads the stored role list to show the badge and hide the
 * apply-agent entry, so what is visible depends on both the stored roles and the latest response.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import www.yijiayouyun.com.yjyybgproject2.Base.BaseActivity;
import www.yijiayouyun.com.yjyybgproject2.Base.MyApplication;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.StringUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.WXUtils;

/**
 * Account screen; all text and visibility changes after layout come from the response listener in
 * reqData and the role check in onResume.
 */
public class VirtualMineActivity extends BaseActivity {

    private SimpleDraweeView iv_user_head_pic;
    private TextView tv_user_name;
    private TextView tv_user_cash;
    private TextView tv_user_son_reward;
    private TextView tv_user_today_reward;
    private LinearLayout go_pull_page_btn;
    private LinearLayout go_invent_page_btn;
    private TextView tv_user_total_reward;
    /**
     * Starts as the button that calls WXUtils.wxLogin, and becomes a plain ID label once reqData
     * receives an avatar URL.
     */
    private TextView bind_wx_btn;
    private RelativeLayout sonlist_btn;
    private LinearLayout invent_btn;
    private RelativeLayout apply_area_btn;
    private LinearLayout go_admin_login_btn;
    /**
     * Badge whose visibility and image are set by role in onResume.
     */
    private ImageView iv_gaojidaili;
    /**
     * Looked up in onCreate after the earlier listeners, and hidden in onResume for role "2" or
     * "3".
     */
    private RelativeLayout apply_agent_btn;
    private  LinearLayout cashlog_btn;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Every findViewById below depends on this layout already being set.
        setContentView(R.layout.fragment_mine);
        super.onCreate(savedInstanceState);

        tv_user_name = (TextView) findViewById(R.id.user_name);
        bind_wx_btn = (TextView) findViewById(R.id.bind_wx_btn);
        iv_user_head_pic = (SimpleDraweeView) findViewById(R.id.user_head_pic);
        iv_gaojidaili = (ImageView) findViewById(R.id.iv_gaojidaili);
        tv_user_cash = (TextView) findViewById(R.id.tv_user_cash);
        tv_user_today_reward = (TextView) findViewById(R.id.tv_user_today_reward);
        tv_user_son_reward = (TextView) findViewById(R.id.tv_user_son_reward);
        tv_user_total_reward = (TextView) findViewById(R.id.tv_user_total_reward);
        go_pull_page_btn = (LinearLayout) findViewById(R.id.go_pull_page_btn);
        go_invent_page_btn = (LinearLayout) findViewById(R.id.go_invent_page_btn);
        cashlog_btn = (LinearLayout) findViewById(R.id.cashlog_btn);

        sonlist_btn = (RelativeLayout) findViewById(R.id.sonlist_btn);  //下挂名单
        invent_btn = (LinearLayout) findViewById(R.id.invent_btn);  //邀请按钮

        apply_area_btn = (RelativeLayout) findViewById(R.id.apply_area_btn);  //区域合伙人

        go_admin_login_btn = (LinearLayout) findViewById(R.id.go_admin_login_btn);  //后台登录

        //跳转活动发布页面
        RelativeLayout publish_ad = (RelativeLayout) findViewById(R.id.tv_publish_ad);
        // Each navigation listener in onCreate builds an explicit Intent from the application
        // context and starts the target screen without extras.
        publish_ad.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent = new Intent(MyApplication.getContext(), EditAdActivity.class);
                startActivity(intent);
            }
        });

        //跳转我的订单页面
        RelativeLayout my_order_btn = (RelativeLayout) findViewById(R.id.my_order_btn);
        my_order_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MyApplication.getContext(), OrderListActivity.class);
                startActivity(intent);

            }
        });

        // Opens the same InventActivity as invent_btn further down, so the screen has two entry
        // points to it.
        go_invent_page_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MyApplication.getContext(),InventActivity.class);
                startActivity(intent);
            }
        });

        go_pull_page_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MyApplication.getContext(), IntrolActivity.class);
                startActivity(intent);

            }
        });

        //跳转后台
        go_admin_login_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The admin login opens only when StringUtils.getIsAdmin() is true; for any other
                // user the tap does nothing.
                if(StringUtils.getIsAdmin()){
                    Intent intent = new Intent(MyApplication.getContext(), AdminLoginActivity.class);
                    startActivity(intent);
                }
            }
        });

        //申请初级代理
        apply_agent_btn = (RelativeLayout) findViewById(R.id.apply_agent_btn);
        apply_agent_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(MyApplication.getContext(), ApplyAgentActivity.class));
            }
        });

        //申请区域合伙人
        apply_area_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(MyApplication.getContext(), ApplyAreaAgentActivity.class));
            }
        });

        //跳转收支明细页面
        cashlog_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent = new Intent(MyApplication.getContext(), VirtualSpeedCashLogActivity.class);
                startActivity(intent);
            }
        });

        //下挂列表页面
        sonlist_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MyApplication.getContext(), SonListActivity.class);
                startActivity(intent);
            }
        });

        //邀请页面
        invent_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MyApplication.getContext(), InventActivity.class);
                startActivity(intent);
            }
        });

        // Starts WXUtils.wxLogin until reqData sees a non-empty avatar URL, which removes this
        // listener.
        bind_wx_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WXUtils.wxLogin();
            }
        });

        // First load; onResume calls reqData again, so the figures are refreshed whenever the
        // screen becomes visible.
        reqData();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Roles are compared as strings, and the list must not be null because contains is called
        // on it directly.
        List<String> roles = StringUtils.getUserRoles();
        // Role "2" shows the badge with the image the layout gives it and hides the apply-agent
        // entry.
        if (roles.contains("2")) {
            iv_gaojidaili.setVisibility(View.VISIBLE);
            apply_agent_btn.setVisibility(View.GONE);

        }
        // Checked after role "2", so when both roles are present this image is the one shown.
        if (roles.contains("3")) {
            iv_gaojidaili.setImageResource(R.drawable.yunyinghehuoren);
            iv_gaojidaili.setVisibility(View.VISIBLE);
            apply_agent_btn.setVisibility(View.GONE);
        }

        reqData();

    }

    /**
     * Posts an empty JSON object with the auth header and, on code 200, writes the user and money
     * fields into the views. The error callback is empty, so a failed call leaves the previous
     * values on screen.
     */
    public void reqData(){
        org.json.JSONObject j_object = new org.json.JSONObject();
        AndroidNetworking.post("https://user.backend.example/v1/user/bigban/get")
                .addHeaders("Authorization", StringUtils.getToken(true))
                .addJSONObjectBody(j_object)
                .setTag("userinfo")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(org.json.JSONObject jsonObject) {
                        Log.d("userinfo_response", jsonObject.toString());
                        // The org.json reply is parsed again with fastjson to use its helpers.
                        // getIntValue returns 0 for a missing code, which then counts as a non-200
                        // reply.
                        JSONObject jobj = (JSONObject) JSON.parse(jsonObject.toString());
                        int code = jobj.getIntValue("code");
                        if (code == 200) {
                            JSONObject data = jobj.getJSONObject("data");
                            JSONObject user = data.getJSONObject("user");
                            // Falls back to the username when the nickname is null or empty.
                            if(TextUtils.isEmpty(user.getString("wx_nick_name"))){
                                tv_user_name.setText(user.getString("username"));
                            }else{
                                tv_user_name.setText(user.getString("wx_nick_name"));
                            }
                            // Each amount goes through StringUtils.priceText when its key is
                            // present and shows "0.00" otherwise. For example, a reply without
                            // "today_reward" shows "0.00" for that figure.
                            if(data.get("cash") != null){
                                tv_user_cash.setText(StringUtils.priceText(data.getIntValue("cash")));
                            }else {
                                tv_user_cash.setText("0.00");
                            }
                            if(data.get("today_reward_from_son") != null){
                                tv_user_son_reward.setText(StringUtils.priceText(data.getIntValue("today_reward_from_son")));
                            }else {
                                tv_user_son_reward.setText("0.00");
                            }
                            if(data.get("today_reward") != null){
                                tv_user_today_reward.setText(StringUtils.priceText(data.getIntValue("today_reward")));
                            }else {
                                tv_user_today_reward.setText("0.00");
                            }
                            if(data.get("total_reward") != null){
                                tv_user_total_reward.setText(StringUtils.priceText(data.getIntValue("total_reward")));
                            }else {
                                tv_user_total_reward.setText("0.00");
                            }
                            // A non-empty avatar URL loads the avatar and turns the bind button
                            // into a label. For example, code "A12" shows "ID:A12". The button's
                            // listener is then cleared so wxLogin can no longer be started from
                            // it.
                            if(!TextUtils.isEmpty(user.getString("head_img_url"))){
                                iv_user_head_pic.setImageURI(Uri.parse(user.getString("head_img_url")));
                                bind_wx_btn.setText("ID:" + user.getString("code"));
                                bind_wx_btn.setOnClickListener(null);
                            }

                        }
                    }

                    @Override
                    public void onError(ANError anError) {

                    }
                });
    }
}
