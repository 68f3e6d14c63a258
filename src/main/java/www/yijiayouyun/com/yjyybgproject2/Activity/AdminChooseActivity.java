/*
 * Admin menu screen that wires each button in its layout to open another admin screen when tapped.
 * Eight buttons open AdminMainActivity with an int "type" extra that differs per button (1 to 6, 8
 * and 9), and three open their own activities. Each Intent is built once in onCreate, captured by
 * its click listener and reused on every tap.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import www.yijiayouyun.com.yjyybgproject2.Base.BaseActivity;
import www.yijiayouyun.com.yjyybgproject2.R;

//管理员菜单
public class AdminChooseActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The layout is set before super.onCreate so BaseActivity can find tv_nav_title in it;
        // otherwise the next lines would hit a null title view.
        setContentView(R.layout.activity_admin_choose);
        super.onCreate(savedInstanceState);
        tv_nav_title.setText("管理后台");
        goAdminMain(R.id.admin_user_btn, 1);
        goAdminMain(R.id.admin_agent_btn, 2);
        goAdminMain(R.id.admin_cash_btn, 3);
        goAdminMain(R.id.admin_order_btn, 4);
        goAdminMain(R.id.admin_operator_btn, 5);
        goAdminMain(R.id.admin_operator_apply_btn, 6);
        goAdminMain(R.id.admin_virtual_btn, 8);
        goAdminMain(R.id.admin_ad_apply_btn, 9);
        go(R.id.admin_appeal_btn, new Intent(this, AdminOrderAppealActivity.class));
        go(R.id.admin_splash_btn, new Intent(this, AdminSplashListActivity.class));
        go(R.id.admin_publish_btn, new Intent(this, AdminEditAdActivity.class));
    }

    private void goAdminMain(int id, int type) {
        go(id, new Intent(this, AdminMainActivity.class).putExtra("type", type));
    }

    private void go(int id, final Intent intent) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(intent);
            }
        });
    }
}
