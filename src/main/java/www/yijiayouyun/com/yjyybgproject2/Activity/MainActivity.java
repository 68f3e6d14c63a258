/*
 * Hosts the app's four bottom tabs. On start and on each resume it decides whether the user must
 * sign in, refreshing the stored token when one exists. onCreate checks the stored access token
 * and the refresh-token expiry, then for users whose roles include neither "2" nor "3" may open a
 * home dialog screen at most once per 24 hours. onResume sends a broadcast on every resume, then
 * opens LoginActivity when no access token is stored, or starts MyService when one is.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.hjm.bottomtabbar.BottomTabBar;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import www.yijiayouyun.com.yjyybgproject2.Base.MyApplication;
import www.yijiayouyun.com.yjyybgproject2.Fragment.EditAdFragment;
import www.yijiayouyun.com.yjyybgproject2.Fragment.IndexFragment;
import www.yijiayouyun.com.yjyybgproject2.Fragment.InventFragment;
import www.yijiayouyun.com.yjyybgproject2.Fragment.MineFragment;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.Service.MyService;
import www.yijiayouyun.com.yjyybgproject2.utils.NetUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.SPUtil;
import www.yijiayouyun.com.yjyybgproject2.utils.StringUtils;

public class MainActivity extends FragmentActivity {
    private boolean isTabbarInit = false;
    private BottomTabBar mb;
    private long mExitTime;

    /**
     * 初始化底部菜单栏
     */
    private void initTabbar() {
        mb = (BottomTabBar) findViewById(R.id.tabbar);

        // Tabs are added in display order, and each one is tied to the fragment class shown when
        // it is selected.
        mb.init(getSupportFragmentManager())
                .setFontSize(10)
                .isShowDivider(true)
                .addTabItem("首页", R.drawable.tab_index_sel, R.drawable.tab_index,
                        IndexFragment.class)
                .addTabItem("收徒", R.drawable.tab_tudi_sel, R.drawable.tab_tudi, InventFragment.class)
                .addTabItem("投放任务", R.drawable.tab_toufang_sel, R.drawable.tab_toufang,
                        EditAdFragment.class)
                .addTabItem("我的", R.drawable.tab_mine_sel, R.drawable.tab_mine, MineFragment.class)
                .isShowDivider(false);

        isTabbarInit = true;
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
        super.onCreate(savedInstanceState);

        //初始化底部菜单栏
        initTabbar();

        //检查app更新
        checkAppVersionUpdate();
        //检查token是否过期
        if (TextUtils.isEmpty(SPUtil.getString("access_token", "", MyApplication.getContext()))) {
            // Without an access token onCreate stops here, skipping the refresh and the dialog.
            // onResume, which runs after onCreate, then opens LoginActivity.
            return;
        }
        // An expired refresh token sends the user to LoginActivity. Otherwise a token refresh is
        // started through NetUtils.
        if (NetUtils.isRefreshTokenExpire()) {
            startActivity(new Intent(this, LoginActivity.class));
            return;
        } else {
            new NetUtils().refreshToken();
        }

        List<String> roles = StringUtils.getUserRoles();
        if (roles.contains("2") || roles.contains("3")) {

        } else {
            String last_show = SPUtil.getString("home_dialog_timestamp", "", MyApplication.getContext());
            if (TextUtils.isEmpty(last_show)) {
                showHomeDialog();
            } else {
                // The stored value is read as whole seconds since the epoch. For example, stored
                // 1000 and now 87401 differ by 86401, which is over 86400, so the dialog shows.
                int last_show_time = Integer.parseInt(last_show);
                int now = (int) (new Date().getTime() / 1000);
                //24小时
                if (now - last_show_time > 86400) {
                    showHomeDialog();
                }
            }
        }
    }

    private void showHomeDialog() {
        Timer timer = new Timer();
        // Runs once on the Timer's thread after 1000 ms, opening HomeDialogActivity with a
        // bottom-to-top animation, and then cancels the Timer.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Intent i = new Intent(MainActivity.this, HomeDialogActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.anim_bottom_top_open, 0);
                timer.cancel();
            }
        }, 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();

        //检查app更新
        checkAppVersionUpdate();
        //发送全局广播
        Intent i = new Intent("broadcast_msg_main_activity_resume_notification");
        // Sent on every resume, whether or not the user is signed in.
        sendBroadcast(i);//发送广播
        if (TextUtils.isEmpty(SPUtil.getString("access_token", "", this))) {
            //用户未登陆，打开登陆界面
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        } else {
            // MyService is started on each resume while an access token is stored.
            Intent intent = new Intent(this, MyService.class);
            startService(intent);
        }
    }

    //TODO 检查app更新
    public void checkAppVersionUpdate() {

    }
}
