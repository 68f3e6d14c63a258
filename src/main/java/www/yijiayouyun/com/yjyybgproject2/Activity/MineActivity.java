/*
 * Shows the signed-in user's account screen: onCreate binds the views, points each entry at its
 * target activity and calls reqData. onResume then sets the role badge and agent entry from the
 * stored roles and calls reqData again, so a fresh launch sends the request twice and the later
 * response overwrites the earlier one. reqData posts an empty JSON body with the stored token.
 * When the reply's code is 200, it fills points, name, money amounts and avatar from the reply's
 * data and data.user objects. Views are only written from the response callback, never read back.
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

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import org.json.JSONObject;

import www.yijiayouyun.com.yjyybgproject2.Base.BaseActivity;
import www.yijiayouyun.com.yjyybgproject2.Base.MyApplication;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.StringUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.WXUtils;

public class MineActivity extends BaseActivity {

    private TextView tv_jinbi_count;
    private TextView tv_user_name;
    private SimpleDraweeView iv_user_head_pic;
    /**
     * Badge image, made visible only in onResume when the stored roles contain "2" or "3".
     */
    private ImageView iv_gaojidaili;
    private TextView tv_user_cash;
    private TextView tv_user_today_reward;
    private TextView tv_user_son_reward;
    private TextView tv_user_total_reward;
    private LinearLayout go_pull_page_btn;
    private LinearLayout go_invent_page_btn;
    private LinearLayout cashlog_btn;
    private ImageView message_btn;
    private RelativeLayout sonlist_btn;
    private LinearLayout invent_btn;
    private RelativeLayout apply_area_btn;
    private LinearLayout go_admin_login_btn;
    /**
     * Hidden in onResume for roles "2" and "3". It is assigned in onCreate, which the lifecycle
     * runs before onResume.
     */
    private RelativeLayout apply_agent_btn;
    /**
     * Starts WXUtils.wxLogin until a response carries a head image. After that its text becomes
     * the user ID and its listener is removed.
     */
    private TextView bind_wx_btn;
    private TextView go_excharge_page;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.fragment_mine);
        super.onCreate(savedInstanceState);
        message_btn = (ImageView)findViewById(R.id.message_btn);
        message_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The application context only resolves the target class. startActivity is the
                // activity's own, so no new-task flag is needed.
                Intent intent = new Intent(MyApplication.getContext(), MessageListActivity.class);
                startActivity(intent);
            }
        });
        go_excharge_page = (TextView)findViewById(R.id.go_excharge_page);
        go_excharge_page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyApplication.getContext(), JinbiExchargeActivity.class);
                startActivity(intent);
            }
        });
        tv_jinbi_count = (TextView)findViewById(R.id.tv_jinbi_count);
        tv_user_name = (TextView)findViewById(R.id.user_name);
        bind_wx_btn = (TextView) findViewById(R.id.bind_wx_btn);
        iv_user_head_pic = (SimpleDraweeView)findViewById(R.id.user_head_pic);
        iv_gaojidaili = (ImageView)findViewById(R.id.iv_gaojidaili);
        tv_user_cash = (TextView)findViewById(R.id.tv_user_cash);
        tv_user_today_reward = (TextView)findViewById(R.id.tv_user_today_reward);
        tv_user_son_reward = (TextView)findViewById(R.id.tv_user_son_reward);
        tv_user_total_reward = (TextView)findViewById(R.id.tv_user_total_reward);
        go_pull_page_btn = (LinearLayout)findViewById(R.id.go_pull_page_btn);
        go_invent_page_btn = (LinearLayout)findViewById(R.id.go_invent_page_btn);
        cashlog_btn = (LinearLayout)findViewById(R.id.cashlog_btn);
        sonlist_btn = (RelativeLayout)findViewById(R.id.sonlist_btn);
        invent_btn = (LinearLayout)findViewById(R.id.invent_btn);
        apply_area_btn = (RelativeLayout)findViewById(R.id.apply_area_btn);
        go_admin_login_btn = (LinearLayout)findViewById(R.id.go_admin_login_btn);
        RelativeLayout tv_publish_ad = (RelativeLayout)findViewById(R.id.tv_publish_ad);
        tv_publish_ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyApplication.getContext(),EditAdActivity.class);
                startActivity(intent);
            }
        });

        RelativeLayout my_order_btn = (RelativeLayout)findViewById(R.id.my_order_btn);
        my_order_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyApplication.getContext(),OrderListActivity.class);
                startActivity(intent);
            }
        });
        // This entry and invent_btn below both open InventActivity.
        go_invent_page_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyApplication.getContext(), InventActivity.class);
                startActivity(intent);
            }
        });
        go_pull_page_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyApplication.getContext(), IntrolActivity.class);
                startActivity(intent);
            }
        });
        go_admin_login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The admin check happens at click time, so a non-admin tap does nothing at all.
                if (StringUtils.getIsAdmin()) {
                    Intent intent = new Intent(MyApplication.getContext(), AdminLoginActivity.class);
                    startActivity(intent);
                }
            }
        });
        apply_agent_btn = (RelativeLayout)findViewById(R.id.apply_agent_btn);
        apply_agent_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyApplication.getContext(), ApplyAgentActivity.class);
                startActivity(intent);
            }
        });
        apply_area_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyApplication.getContext(), ApplyAreaAgentActivity.class);
                startActivity(intent);
            }
        });
        cashlog_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyApplication.getContext(), CashLogActivity.class);
                startActivity(intent);
            }
        });
        sonlist_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyApplication.getContext(), SonListActivity.class);
                startActivity(intent);
            }
        });
        invent_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyApplication.getContext(), InventActivity.class);
                startActivity(intent);
            }
        });
        // This listener is replaced with null in reqData once the account reports a head image.
        bind_wx_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WXUtils.wxLogin();
            }
        });
        reqData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both checks only ever show the badge and hide the agent entry; nothing here hides or
        // restores them again. When both roles are present, role "3" runs second and sets its own
        // image.
        List<String> user_roles = StringUtils.getUserRoles();
        if (user_roles.contains("2")) {
            iv_gaojidaili.setVisibility(View.VISIBLE);
            apply_agent_btn.setVisibility(View.GONE);
        }
        if (user_roles.contains("3")) {
            iv_gaojidaili.setImageResource(R.drawable.yunyinghehuoren);
            iv_gaojidaili.setVisibility(View.VISIBLE);
            apply_agent_btn.setVisibility(View.GONE);
        }
        // Refetches on every return to the screen, so values changed on other screens show up
        // here.
        reqData();
    }

    public void reqData() {
        JSONObject jsonObject = new JSONObject();
        // An empty JSON object is sent as the body; the user is identified only by the
        // Authorization token. The tag "userinfo" labels this request in the networking library.
        AndroidNetworking.post("https://api.service.example/v1/user/info")
                .addHeaders("Authorization",StringUtils.getToken(true))
                .addJSONObjectBody(jsonObject)
                .setTag("userinfo")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("userinfo_response",response.toString());
                        // Round-trips the org.json reply through its text into fastjson so
                        // getIntValue can be used. getIntValue yields 0 for a missing code, which
                        // fails the 200 check.
                        com.alibaba.fastjson.JSONObject json_res = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
                        if (json_res.getIntValue("code") == 200) {
                            com.alibaba.fastjson.JSONObject data = json_res.getJSONObject("data");
                            // A 200 reply is expected to carry both a data object and a nested
                            // user object, since both are used without null checks.
                            com.alibaba.fastjson.JSONObject user = data.getJSONObject("user");
                            // Points show as a plain integer via string concatenation, e.g. 150
                            // becomes "150". When points are absent, the view keeps its layout
                            // text.
                            if (data.get("points")!=null) {
                                tv_jinbi_count.setText(""+data.getIntValue("points"));
                            }
                            // The nickname wins when present; null or empty falls back to
                            // username.
                            if (TextUtils.isEmpty(user.getString("wx_nick_name"))) {
                                tv_user_name.setText(user.getString("username"));
                            } else {
                                tv_user_name.setText(user.getString("wx_nick_name"));
                            }

                            // Each of the four amounts is read as an integer and formatted by
                            // StringUtils.priceText. A missing key shows "0.00" instead of leaving
                            // stale text.
                            if (data.get("cash")!=null) {
                                tv_user_cash.setText(StringUtils.priceText(data.getIntValue("cash")));
                            } else {
                                tv_user_cash.setText("0.00");
                            }

                            if (data.get("today_reward_from_son")!=null) {
                                tv_user_son_reward.setText(StringUtils.priceText(data.getIntValue("today_reward_from_son")));
                            } else {
                                tv_user_son_reward.setText("0.00");
                            }

                            if (data.get("today_reward")!=null) {
                                tv_user_today_reward.setText(StringUtils.priceText(data.getIntValue("today_reward")));
                            } else {
                                tv_user_today_reward.setText("0.00");
                            }

                            if (data.get("total_reward")!=null) {
                                tv_user_total_reward.setText(StringUtils.priceText(data.getIntValue("total_reward")));
                            } else {
                                tv_user_total_reward.setText("0.00");
                            }

                            // A non-empty head image URL is treated as the bound state. The avatar
                            // is loaded, the bind button shows "ID:" plus the user code (e.g.
                            // "ID:A12"), and its click listener is cleared.
                            if (!TextUtils.isEmpty(user.getString("head_img_url"))) {
                                iv_user_head_pic.setImageURI(Uri.parse(user.getString("head_img_url")));
                                bind_wx_btn.setText("ID:"+user.getString("code"));
                                bind_wx_btn.setOnClickListener(null);
                            }
                        }
                    }

                    // Failures leave every view with whatever it last showed.
                    @Override
                    public void onError(ANError anError) {

                    }
                });
    }
}
