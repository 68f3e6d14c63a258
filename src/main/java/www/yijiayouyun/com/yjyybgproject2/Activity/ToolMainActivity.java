/*
 * Hosts three bottom tabs, each backed by a fragment, and checks the login state every time the
 * screen resumes. With no stored access_token, or with an expired refresh token, it opens
 * LoginActivity; otherwise it asks NetUtils to refresh the token. Pressing back exits the whole
 * process only when pressed twice within two seconds.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.hjm.bottomtabbar.BottomTabBar;

import www.yijiayouyun.com.yjyybgproject2.Base.MyApplication;
import www.yijiayouyun.com.yjyybgproject2.Fragment.ToolDocFragment;
import www.yijiayouyun.com.yjyybgproject2.Fragment.ToolIndexFragment;
import www.yijiayouyun.com.yjyybgproject2.Fragment.ToolMineFragment;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.NetUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.SPUtil;
import www.yijiayouyun.com.yjyybgproject2.utils.ToastUtil;

public class ToolMainActivity extends FragmentActivity {
    private boolean isTabbarInit = false; // tabbar是否初始化
    private BottomTabBar mb;
    /**
     * Time of the last back press in milliseconds; it starts at 0, so the first press always
     * counts as more than two seconds since the previous one.
     */
    private long mExitTime;
    private ImageView go_app_btn;


    private void initTabbar() {
        mb = (BottomTabBar) findViewById(R.id.tabbar);
        // Tabs appear in the order they are added, each with a selected and an unselected icon and
        // the fragment class shown when it is chosen.
        mb.init(getSupportFragmentManager())
                .setFontSize(10)
                .isShowDivider(true)
                .addTabItem("首页",
                        R.drawable.tab_index_sel,
                        R.drawable.tab_index,
                        ToolIndexFragment.class)
                .addTabItem("文案",
                        R.drawable.tab_doc_sel,
                        R.drawable.tab_doc,
                        ToolDocFragment.class)
                .addTabItem("我的", R.drawable.tab_mine_sel, R.drawable.tab_mine, ToolMineFragment.class)
                .isShowDivider(false);
        isTabbarInit = true;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_tool_main);
        super.onCreate(savedInstanceState);
        initTabbar();

    }


    @Override
    protected void onResume() {
        super.onResume();

        //检测access_token是否存在
        if( TextUtils.isEmpty(SPUtil.getString("access_token","",this))){
            Intent intent=new Intent(this, LoginActivity.class);
            startActivity(intent);
        }else{
            if(!TextUtils.isEmpty( SPUtil.getString("access_token","",MyApplication.getContext()))){
                //检测refresh_token是否过期
               if( NetUtils.isRefreshTokenExpire()==true){
                   //过期  跳转到登录页
                   Intent intent=new Intent(this, LoginActivity.class);
                   startActivity(intent);
                   return;
               }else {
                   //没过期  更新token
                   new NetUtils().refreshToken();
               }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 判断是否点击了返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 判断2次点击事件时间间隔
            if ((System.currentTimeMillis() - mExitTime) > 2000) {
                ToastUtil.show(this,"再按一次离开斗米");
                // 更新mExitTime
                mExitTime = System.currentTimeMillis();
            } else {
                // System.exit ends the entire app process, not just this activity.
                System.exit(0); // 否则退出程序
            }
            // Returning true consumes the back key, so the default finish never runs on the first
            // press.
            return true; // 处理完成
        }
        return super.onKeyDown(keyCode, event);
    }
}
