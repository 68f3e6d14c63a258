/*
 * Shared base for the app's screens. After the subclass has set its layout, it looks up the nav
 * bar title, the right-hand text and the container views for subclasses to use. It also makes the
 * back button finish the screen.
 */
package www.yijiayouyun.com.yjyybgproject2.Base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import www.yijiayouyun.com.yjyybgproject2.R;

/**
 * Subclasses call setContentView before super.onCreate, so the nav bar views of the layout are
 * already there; a layout without a nav bar leaves them null.
 */
public class BaseActivity extends FragmentActivity {
    protected TextView tv_nav_title;
    protected TextView tv_nav_right;
    protected View navbar_container;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Plain lookups with no null check, so subclasses must check for null themselves when
        // their layout may lack these views.
        tv_nav_title = findViewById(R.id.tv_nav_title);
        tv_nav_right = findViewById(R.id.tv_nav_right);
        navbar_container = findViewById(R.id.navbar_container);
        View nav_back_btn = findViewById(R.id.nav_back_btn);
        // The back button is optional, so a layout without one gets no listener instead of a
        // NullPointerException.
        if (nav_back_btn != null) {
            nav_back_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }
}
