/*
 * Shows the signed-in user's profile page: name, avatar, cash and reward figures, a points count,
 * a notice dot and role badges, plus buttons that open other screens. Figures come from one of two
 * POST requests, picked by the cached "is_virtual" flag. The real-data request clears that flag
 * and the virtual-data request sets it to "1", so the last successful load decides which data the
 * next refresh asks for. A separate existence check decides whether tapping the user name switches
 * between the two data sets. Locally cached name, cash, reward and avatar values override the
 * server's values for the real data set only.
 */
package www.yijiayouyun.com.yjyybgproject2.Fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import www.yijiayouyun.com.yjyybgproject2.Activity.AdminLoginActivity;
import www.yijiayouyun.com.yjyybgproject2.Activity.ApplyAgentActivity;
import www.yijiayouyun.com.yjyybgproject2.Activity.ApplyAreaAgentActivity;
import www.yijiayouyun.com.yjyybgproject2.Activity.CashLogActivity;
import www.yijiayouyun.com.yjyybgproject2.Activity.EditAdActivity;
import www.yijiayouyun.com.yjyybgproject2.Activity.IntrolActivity;
import www.yijiayouyun.com.yjyybgproject2.Activity.InventActivity;
import www.yijiayouyun.com.yjyybgproject2.Activity.JinbiExchargeActivity;
import www.yijiayouyun.com.yjyybgproject2.Activity.MessageListActivity;
import www.yijiayouyun.com.yjyybgproject2.Activity.OrderListActivity;
import www.yijiayouyun.com.yjyybgproject2.Activity.SonListActivity;
import www.yijiayouyun.com.yjyybgproject2.Activity.UserVirtutalActivity;
import www.yijiayouyun.com.yjyybgproject2.Activity.VirtualCashLogActivity;
import www.yijiayouyun.com.yjyybgproject2.Activity.VirtualSpeedCashLogActivity;
import www.yijiayouyun.com.yjyybgproject2.Base.MyApplication;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.SPUtil;
import www.yijiayouyun.com.yjyybgproject2.utils.StringUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.WXUtils;

/**
 * Fragment with no arguments or saved state of its own; every view reference below is filled in
 * onCreateView, and the network callbacks write into those same references.
 */
public class MineFragment extends Fragment {

    /**
     * Tapping it offers to bind WeChat again; the image comes from the cached avatar URL, or from
     * the server when nothing is cached.
     */
    private SimpleDraweeView iv_user_head_pic;//用户头像
    /**
     * Shows the cached "user_cash" string when one exists, otherwise the server's cash value
     * passed through StringUtils.priceText, or "0.00" when the field is absent.
     */
    private TextView tv_user_cash;//用户现金
    private TextView tv_user_son_reward;//直属奖励
    private TextView tv_user_total_reward;//团队总额奖励
    private TextView tv_user_today_reward;//今日奖励
    /**
     * Left untouched unless the response has an unexpired trial record, in which case it shows the
     * whole days that remain.
     */
    private TextView tv_tiyan_text;//体验代理
    private TextView tv_user_name;//用户名称
    /**
     * Starts WeChat login until an avatar is known; after that it shows "ID:" plus the user code,
     * and a server-supplied avatar also removes its click listener.
     */
    private TextView bind_wx_btn;//绑定微信按钮

    private TextView go_excharge_page;
    /**
     * Role badge; showRoleLabel or reqVirtualData chooses its image and whether it is shown.
     */
    private ImageView iv_gaojidaili;
    /**
     * Shows the server's "points" value as plain text.
     */
    private TextView tv_jinbi_count;
    private LinearLayout go_pull_page_btn;
    private LinearLayout go_invent_page_btn;
    private LinearLayout cashlog_btn;//提现记录
    private RelativeLayout sonlist_btn;//下级列表
    private LinearLayout invent_btn;//分享
    private LinearLayout go_admin_login_btn;//admin登录
    private LinearLayout go_virtutal_btn;//虚拟管理
    private RelativeLayout apply_agent_btn;//申请代理按钮
    private RelativeLayout apply_area_btn;//申请地区代理
    private ImageView message_btn;//消息按钮
    /**
     * Shown when the user-info response reports has_notice as true and hidden otherwise; the
     * virtual request never changes it.
     */
    private TextView red_point;//小红点

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Binds every view, wires every click handler, then starts the first load. The listeners
        // hold no data of their own; they read SharedPreferences through SPUtil at click time, so
        // they always follow the current cached state.
        View view = inflater.inflate(R.layout.fragment_mine, null, false);
        //初始化控件
        red_point = view.findViewById(R.id.red_point);
        message_btn = view.findViewById(R.id.message_btn);
        // Opens the message list with the application context rather than the host activity;
        // startActivity is still called on the fragment, so the host activity launches it.
        message_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyApplication.getContext(), MessageListActivity.class);
                startActivity(intent);
            }
        });
        tv_jinbi_count = view.findViewById(R.id.tv_jinbi_count);
        go_excharge_page = view.findViewById(R.id.go_excharge_page);
        go_excharge_page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyApplication.getContext(), JinbiExchargeActivity.class);
                startActivity(intent);
            }
        });
        tv_user_name = view.findViewById(R.id.user_name);
        bind_wx_btn = view.findViewById(R.id.bind_wx_btn);
        iv_user_head_pic = view.findViewById(R.id.user_head_pic);
        iv_gaojidaili = view.findViewById(R.id.iv_gaojidaili);
        tv_user_cash = view.findViewById(R.id.tv_user_cash);
        tv_user_today_reward = view.findViewById(R.id.tv_user_today_reward);
        tv_user_son_reward = view.findViewById(R.id.tv_user_son_reward);
        tv_user_total_reward = view.findViewById(R.id.tv_user_total_reward);

        tv_tiyan_text = view.findViewById(R.id.tv_tiyan_text);

        go_pull_page_btn = (LinearLayout) view.findViewById(R.id.go_pull_page_btn);
        go_invent_page_btn = (LinearLayout) view.findViewById(R.id.go_invent_page_btn);
        cashlog_btn = (LinearLayout) view.findViewById(R.id.cashlog_btn);
        sonlist_btn = (RelativeLayout) view.findViewById(R.id.sonlist_btn);
        invent_btn = (LinearLayout) view.findViewById(R.id.invent_btn);
        apply_area_btn = (RelativeLayout) view.findViewById(R.id.apply_area_btn);
        go_admin_login_btn = (LinearLayout) view.findViewById(R.id.go_admin_login_btn);
        go_virtutal_btn = (LinearLayout) view.findViewById(R.id.go_virtutal_btn);
        // The click does nothing for non-admin users because the start call sits inside the admin
        // check.
        go_virtutal_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StringUtils.getIsAdmin()) {
                    Intent intent = new Intent(MyApplication.getContext(), UserVirtutalActivity.class);
                    startActivity(intent);
                }
            }
        });
        //发布广告
        RelativeLayout publistAdBtn = view.findViewById(R.id.tv_publish_ad);
        publistAdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MyApplication.getContext(), EditAdActivity.class));
            }
        });
        //跳转我的订单界面
        RelativeLayout goMyOrderCashBack = (RelativeLayout) view.findViewById(R.id.my_order_btn);
        goMyOrderCashBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MyApplication.getContext(), OrderListActivity.class));
            }
        });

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

        // As with the virtual-management button, non-admin users get no response to the click.
        go_admin_login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StringUtils.getIsAdmin()) {
                    Intent intent = new Intent(MyApplication.getContext(), AdminLoginActivity.class);
                    startActivity(intent);
                }
            }
        });

        // showRoleLabel hides this button when the user holds role "2" or "3", and nothing in this
        // class shows it again.
        apply_agent_btn = (RelativeLayout) view.findViewById(R.id.apply_agent_btn);
        apply_agent_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MyApplication.getContext(), ApplyAgentActivity.class));
            }
        });
        apply_area_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MyApplication.getContext(), ApplyAreaAgentActivity.class));
            }
        });

        // Chooses the cash log screen from cached state. With no cached user_name: real users open
        // CashLogActivity and virtual-data users open VirtualSpeedCashLogActivity. With a cached
        // user_name, only admins open VirtualCashLogActivity, and other users get no response.
        cashlog_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(SPUtil.getString("user_name", "", MyApplication.getContext()))) {
                    if (TextUtils.isEmpty(SPUtil.getString("is_virtual", "", MyApplication.getContext()))) {
                        Intent intent = new Intent(MyApplication.getContext(), CashLogActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(MyApplication.getContext(), VirtualSpeedCashLogActivity.class);
                        startActivity(intent);
                    }
                } else {
                    if (StringUtils.getIsAdmin()) {
                        Intent intent = new Intent(MyApplication.getContext(), VirtualCashLogActivity.class);
                        startActivity(intent);
                    }
                }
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

        // Replaced or cleared once an avatar loads; see reqData and reqVirtualData.
        bind_wx_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WXUtils.wxLogin();
            }
        });

        // The dialog asks before starting WeChat login again; cancelling does nothing.
        iv_user_head_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("微信绑定")
                        .setMessage("确定要重新绑定微信吗?")
                        .setIcon(R.mipmap.ic_launcher)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                WXUtils.wxLogin();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .create().show();
            }
        });
        //初始化数据,是否可以切换虚拟号
        if (TextUtils.isEmpty(SPUtil.getString("is_virtual", "", MyApplication.getContext()))) {
            // The branch on the "is_virtual" flag above reloads whichever data set was shown last,
            // so a recreated view keeps showing virtual data once it has been switched to.
            reqData();
        } else {
            reqVirtualData();
        }
        // Runs on every view creation because the user-name click behaviour it installs belongs to
        // the new view and is not kept from earlier views.
        checkVirtualUserExist();
        return view;
    }

    /**
     * Uses the same flag-based choice as onCreateView so returning from another screen refreshes
     * the figures. The existence check is not repeated here; the user-name listener from the last
     * check stays in place.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (TextUtils.isEmpty(SPUtil.getString("is_virtual", "", MyApplication.getContext()))) {
            reqData();
        } else {
            reqVirtualData();
        }
    }

    /**
     * Sets the badge and the agent button from the roles StringUtils.getUserRoles returns and from
     * the cached user_name. Checks run in order and later ones overwrite the image, so role "3"
     * beats role "2". A non-empty cached user_name always ends on the yunyinghehuoren image, even
     * when the list has no roles.
     */
    private void showRoleLabel() {
        // Hides the badge first so it stays hidden when no condition below matches.
        iv_gaojidaili.setVisibility(View.GONE);
        List<String> roles = StringUtils.getUserRoles();
        if (roles.contains("2")) {
            iv_gaojidaili.setImageResource(R.drawable.gaojidaili);
            iv_gaojidaili.setVisibility(View.VISIBLE);
            apply_agent_btn.setVisibility(View.GONE);
        }
        // A user holding both "2" and "3" ends with the yunyinghehuoren image, because this check
        // comes second.
        if (roles.contains("3")) {
            iv_gaojidaili.setImageResource(R.drawable.yunyinghehuoren);
            iv_gaojidaili.setVisibility(View.VISIBLE);
            apply_agent_btn.setVisibility(View.GONE);
        }
        // Unlike the role checks, this branch leaves the agent apply button as it is.
        if (!TextUtils.isEmpty(SPUtil.getString("user_name", "", MyApplication.getContext()))) {
            iv_gaojidaili.setImageResource(R.drawable.yunyinghehuoren);
            iv_gaojidaili.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 获取相关数据
     */
    public void reqData() {
        // Loads the real account data with an empty JSON body and the auth token header. Nothing
        // changes unless the reply's "code" is 200. On success it clears the "is_virtual" flag,
        // fills every figure (cached strings win over server values) and finally refreshes the
        // role badge.
        JSONObject params = new JSONObject();
        String url = "https://api.example/v1/user/info";
        // All three requests in this class share the tag "userinfo" and MEDIUM priority; the
        // network library can use the tag to cancel them as a group.
        AndroidNetworking.post(url)
                .addHeaders("Authorization", StringUtils.getToken(true))
                .addJSONObjectBody(params)
                .setTag("userinfo")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("mine_userinfo", response.toString());
                        // Re-parses the org.json reply with fastjson to get its typed getters such
                        // as getIntValue, which gives 0 for a missing "code", so a reply without a
                        // code is ignored.
                        com.alibaba.fastjson.JSONObject jsonObject = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
                        // Any other code, and any network failure reaching onError, leaves all
                        // views showing what they showed before.
                        if (jsonObject.getIntValue("code") == 200) {
                            com.alibaba.fastjson.JSONObject jsonObjectData = jsonObject.getJSONObject("data");
                            com.alibaba.fastjson.JSONObject user = jsonObjectData.getJSONObject("user");
                            // getBooleanValue gives false for a missing key, so an absent
                            // has_notice hides the dot.
                            boolean has_notice = jsonObjectData.getBooleanValue("has_notice");
                            if (has_notice) {
                                red_point.setVisibility(View.VISIBLE);
                            } else {
                                red_point.setVisibility(View.GONE);
                            }
                            // A missing trial record leaves the trial text as it was, so no
                            // remaining-days line is written.
                            if (jsonObjectData.get("agent_trial_log") != null) {
                                //体验代理
                                com.alibaba.fastjson.JSONObject agent_trial_log = jsonObjectData.getJSONObject("agent_trial_log");
                                // end_time is read as whole seconds and compared with the current
                                // time in seconds.
                                int end_time_timestamp = agent_trial_log.getIntValue("end_time");
                                int time_stamp = (int) (new Date().getTime() / 1000);
                                // Example: end_time 1,000,000 and now 900,000 gives 100,000
                                // seconds, and 100,000 / 86,400 = 1 day. Integer division drops
                                // the partial day, so under 86,400 seconds shows "0" days. When
                                // the time has passed the text keeps its previous value.
                                int seconds = end_time_timestamp - time_stamp;
                                if (seconds > 0) {
                                    int days = seconds / (60 * 60 * 24);
                                    tv_tiyan_text.setText("体验剩余" + days + "天");
                                }
                            }
                            // When "points" is missing the count keeps its previous text;
                            // reqVirtualData writes "0" in that case instead.
                            if (jsonObjectData.get("points") != null) {
                                int point = jsonObjectData.getIntValue("points");
                                tv_jinbi_count.setText(point + "");
                            }
                            //获取缓存数据，填充
                            SPUtil.remove("is_virtual", MyApplication.getContext());
                            // Clearing "is_virtual" just before this marks real data as the
                            // current set, so later refreshes and the user-name toggle treat the
                            // view as showing real data.
                            String userName = SPUtil.getString("user_name", "", MyApplication.getContext());
                            // Without a cached name, the WeChat nickname is preferred and the
                            // plain username is the fallback when the nickname is empty.
                            if (TextUtils.isEmpty(userName)) {
                                //没有设置userName,所以使用微信
                                if (TextUtils.isEmpty(user.getString("wx_nick_name"))) {
                                    tv_user_name.setText(user.getString("username"));
                                } else {
                                    tv_user_name.setText(user.getString("wx_nick_name"));
                                }
                            } else {
                                //填充userName的信息
                                tv_user_name.setText(userName);
                            }
                            // Each of the four figures follows the same order: a non-empty cached
                            // string is shown as stored; otherwise a present server field goes
                            // through StringUtils.priceText; otherwise "0.00".
                            String userCash = SPUtil.getString("user_cash", "", MyApplication.getContext());
                            if (TextUtils.isEmpty(userCash)) {
                                if (jsonObjectData.get("cash") != null) {
                                    tv_user_cash.setText(StringUtils.priceText(jsonObjectData.getIntValue("cash")));
                                } else {
                                    tv_user_cash.setText("0.00");
                                }
                            } else {
                                tv_user_cash.setText(userCash);
                            }
                            // Today's reward: cached "user_today_reward" first, then the server's
                            // "today_reward".
                            String todayReward = SPUtil.getString("user_today_reward", "", MyApplication.getContext());
                            if (TextUtils.isEmpty(todayReward)) {
                                if (jsonObjectData.get("today_reward") != null) {
                                    tv_user_today_reward.setText(StringUtils.priceText(jsonObjectData.getIntValue("today_reward")));
                                } else {
                                    tv_user_today_reward.setText("0.00");
                                }
                            } else {
                                tv_user_today_reward.setText(todayReward);
                            }
                            // Direct reward: cached "user_son_reward" first, then the server's
                            // "today_reward_from_son".
                            String sonReward = SPUtil.getString("user_son_reward", "", MyApplication.getContext());
                            if (TextUtils.isEmpty(sonReward)) {
                                if (jsonObjectData.get("today_reward_from_son") != null) {
                                    tv_user_son_reward.setText(StringUtils.priceText(jsonObjectData.getIntValue("today_reward_from_son")));
                                } else {
                                    tv_user_son_reward.setText("0.00");
                                }
                            } else {
                                tv_user_son_reward.setText(sonReward);
                            }
                            // Team total: cached "user_total_reward" first, then the server's
                            // "total_reward".
                            String totalReward = SPUtil.getString("user_total_reward", "", MyApplication.getContext());
                            if (TextUtils.isEmpty(totalReward)) {
                                if (jsonObjectData.get("total_reward") != null) {
                                    tv_user_total_reward.setText(StringUtils.priceText(jsonObjectData.getIntValue("total_reward")));
                                } else {
                                    tv_user_total_reward.setText("0.00");
                                }
                            } else {
                                tv_user_total_reward.setText(totalReward);
                            }

                            // A cached avatar URL takes priority; with no cache and no server
                            // avatar, the avatar and the bind button are left as they were.
                            String headImgUrl = SPUtil.getString("head_img_url", "", MyApplication.getContext());
                            if (TextUtils.isEmpty(headImgUrl)) {
                                if (!TextUtils.isEmpty(user.getString("head_img_url"))) {
                                    iv_user_head_pic.setImageURI(Uri.parse(user.getString("head_img_url")));
                                    bind_wx_btn.setText("ID:" + user.getString("code"));
                                    // Removing the listener keeps a user who already has a server
                                    // avatar from starting WeChat login through this button; the
                                    // avatar's own confirm dialog still allows it.
                                    bind_wx_btn.setOnClickListener(null);
                                }
                            } else {
                                // In the cached branch the ID comes from the cached "user_id", and
                                // the bind button keeps its WeChat login listener.
                                iv_user_head_pic.setImageURI(Uri.parse(headImgUrl));
                                String user_id = SPUtil.getString("user_id", "", MyApplication.getContext());
                                bind_wx_btn.setText("ID:" + user_id);
                            }
                            // Called last, after the cached user_name has been read above, and
                            // only on a 200 reply.
                            showRoleLabel();
                        }
                    }

                    // Failures are ignored, so the user sees the last shown figures with no error
                    // message.
                    @Override
                    public void onError(ANError anError) {
                    }
                });
    }

    /**
     * Asks the server whether a virtual account exists for this user and, on a 200 reply, installs
     * or removes the user-name toggle. A missing "data" value counts as false and removes the
     * toggle; a failure or another code leaves whatever listener was there.
     */
    private void checkVirtualUserExist() {
        JSONObject params = new JSONObject();
        String url = "https://api.example/v1/user/bigban/exist";
        AndroidNetworking.post(url)
                .addHeaders("Authorization", StringUtils.getToken(true))
                .addJSONObjectBody(params)
                .setTag("userinfo")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("userinfo_response", response.toString());
                        com.alibaba.fastjson.JSONObject jsonObject = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
                        if (jsonObject.getIntValue("code") == 200) {
                            // "data" here is a bare boolean, unlike the object the other two
                            // requests return.
                            boolean isExist = jsonObject.getBooleanValue("data");
                            if (isExist) {
                                // Reads the flag when clicked, not when installed, so one listener
                                // handles both directions.
                                tv_user_name.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Showing real data: ask for confirmation before loading
                                        // the virtual set, which sets the flag on success.
                                        if (TextUtils.isEmpty(SPUtil.getString("is_virtual", "", MyApplication.getContext()))) {
                                            new AlertDialog.Builder(getActivity())
                                                    .setTitle("提示")
                                                    .setMessage("此账号为你提供运营合伙人收益展示，数据仅供参考！是否确认切换?")
                                                    .setIcon(R.mipmap.ic_launcher)
                                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            reqVirtualData();
                                                        }
                                                    })
                                                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {

                                                        }
                                                    })
                                                    .create().show();
                                        } else {
                                            // Already showing virtual data: switch back at once
                                            // with no dialog; reqData clears the flag on success.
                                            reqData();
                                        }
                                    }
                                });
                            } else {
                                // Without a virtual account the name is not clickable, which also
                                // drops any toggle left by an earlier check.
                                tv_user_name.setOnClickListener(null);
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                    }
                });
    }

    /**
     * Hiding and showing the fragment does not run onResume, so this reloads the current data set
     * and repeats the existence check each time the fragment becomes visible. Hiding does nothing.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            if (TextUtils.isEmpty(SPUtil.getString("is_virtual", "", MyApplication.getContext()))) {
                reqData();
            } else {
                reqVirtualData();
            }
            checkVirtualUserExist();
        }
    }

    /**
     * 获取相关数据
     */
    public void reqVirtualData() {
        // Loads the virtual account's figures with the same empty body and header as reqData. On a
        // 200 reply it sets "is_virtual" to "1" and writes server values straight to the views.
        // Cached strings, the notice dot, the trial text and the agent button are not touched
        // here.
        JSONObject params = new JSONObject();
        String url = "https://api.example/v1/user/bigban/get";
        AndroidNetworking.post(url)
                .addHeaders("Authorization", StringUtils.getToken(true))
                .addJSONObjectBody(params)
                .setTag("userinfo")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("userinfo_response", response.toString());
                        com.alibaba.fastjson.JSONObject jsonObject = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
                        if (jsonObject.getIntValue("code") == 200) {
                            com.alibaba.fastjson.JSONObject jsonObjectData = jsonObject.getJSONObject("data");
                            com.alibaba.fastjson.JSONObject user = jsonObjectData.getJSONObject("user");
                            // Setting the flag before any view is written means the next refresh,
                            // reopened view or user-name click treats the display as virtual.
                            SPUtil.putString("is_virtual", "1", MyApplication.getContext());

                            // Unlike reqData, a missing "points" value is shown as "0" so the real
                            // count does not stay on screen.
                            if (jsonObjectData.get("points") != null) {
                                int point = jsonObjectData.getIntValue("points");
                                tv_jinbi_count.setText(point + "");
                            } else {
                                tv_jinbi_count.setText("0");
                            }

                            // The badge is forced to the yunyinghehuoren image whatever roles the
                            // user holds; showRoleLabel is not called here.
                            iv_gaojidaili.setVisibility(View.VISIBLE);
                            iv_gaojidaili.setImageResource(R.drawable.yunyinghehuoren);
                            // Same name rule as the uncached branch of reqData: nickname first,
                            // username when the nickname is empty.
                            if (TextUtils.isEmpty(user.getString("wx_nick_name"))) {
                                tv_user_name.setText(user.getString("username"));
                            } else {
                                tv_user_name.setText(user.getString("wx_nick_name"));
                            }
                            // Each figure has no cache override here: a present server field goes
                            // through StringUtils.priceText, otherwise "0.00" is shown.
                            if (jsonObjectData.get("cash") != null) {
                                tv_user_cash.setText(StringUtils.priceText(jsonObjectData.getIntValue("cash")));
                            } else {
                                tv_user_cash.setText("0.00");
                            }
                            if (jsonObjectData.get("today_reward_from_son") != null) {
                                tv_user_son_reward.setText(StringUtils.priceText(jsonObjectData.getIntValue("today_reward_from_son")));
                            } else {
                                tv_user_son_reward.setText("0.00");
                            }

                            if (jsonObjectData.get("today_reward") != null) {
                                tv_user_today_reward.setText(StringUtils.priceText(jsonObjectData.getIntValue("today_reward")));
                            } else {
                                tv_user_today_reward.setText("0.00");
                            }

                            if (jsonObjectData.get("total_reward") != null) {
                                tv_user_total_reward.setText(StringUtils.priceText(jsonObjectData.getIntValue("total_reward")));
                            } else {
                                tv_user_total_reward.setText("0.00");
                            }
                            // With no avatar in the virtual user record, the avatar and bind
                            // button keep whatever the real data set last showed.
                            if (!TextUtils.isEmpty(user.getString("head_img_url"))) {
                                iv_user_head_pic.setImageURI(Uri.parse(user.getString("head_img_url")));
                                bind_wx_btn.setText("ID:" + user.getString("code"));
                                bind_wx_btn.setOnClickListener(null);
                            }
                        }
                    }

                    // Errors are ignored; the flag is left unchanged, so a failed switch leaves
                    // the display and the mode as they were.
                    @Override
                    public void onError(ANError anError) {
                    }
                });
    }

}
