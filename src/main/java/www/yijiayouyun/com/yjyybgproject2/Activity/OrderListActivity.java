/*
 * Shows the user's orders on three swipeable pages. Each page is an OrderFragment built with a
 * status argument of 1, 2 or 3. A TabNav is kept in step with the ViewPager in both directions:
 * selecting a page highlights its tab, and clicking a tab moves the pager. Titles, fragments and
 * status values line up by index, so their order must match.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import java.util.ArrayList;

import www.yijiayouyun.com.yjyybgproject2.Base.BaseActivity;
import www.yijiayouyun.com.yjyybgproject2.Fragment.OrderFragment;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.TabNav;

/**
 * 我的订单列表
 */

public class OrderListActivity extends BaseActivity {

    private ViewPager viewpager;
    private TabNav tabNav;

    private TextView tv_nav_title;

    /**
     * The list order is the page order. Index i must match tab title i, so the list is filled
     * before the adapter is set.
     */
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        setContentView(R.layout.activity_order_list);

        super.onCreate(savedInstanceState);

        viewpager = (ViewPager)findViewById(R.id.order_viewpager);
        tabNav = (TabNav)findViewById(R.id.order_tabnav);
        tv_nav_title = (TextView)findViewById(R.id.tv_nav_title);

        tv_nav_title.setText("我的订单");

        //设置viewpager和对应fragment页面
        OrderFragment myFragment0 = new OrderFragment();
        // Each fragment reads its status from these arguments, which tells it which group of
        // orders it stands for.
        Bundle bundle0 = new Bundle();
        bundle0.putInt("status",1);
        myFragment0.setArguments(bundle0);//状态1   待支付

        OrderFragment myFragment1 = new OrderFragment();
        Bundle bundle1 = new Bundle();
        bundle1.putInt("status",2);
        myFragment1.setArguments(bundle1);//状态2   进行中

        OrderFragment myFragment2 = new OrderFragment();
        Bundle bundle2 = new Bundle();
        bundle2.putInt("status",3);
        myFragment2.setArguments(bundle2);//状态3   已完成

        fragments.add(myFragment0);
        fragments.add(myFragment1);
        fragments.add(myFragment2);

        // With only three pages, a limit of 3 keeps every fragment alive, so switching tabs does
        // not rebuild pages.
        viewpager.setOffscreenPageLimit(3);
        viewpager.setAdapter(new OrderViewPagerAdapter(getSupportFragmentManager()));

        viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Called on every page selection, including swipes, so the highlighted tab always
                // follows the visible page.
                tabNav.clickAtIndex(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        //设置tabnav标题

        tabNav.setTitles(new String[]{"待支付","进行中","已完成"});

        //设置tabnav对应viewpager按钮
        tabNav.setOnTabNavClickListener(new TabNav.OnTabNavClickListener() {
            @Override
            public void onTabNavClick(int index) {
                // A tab index is used directly as the page index, which relies on the titles and
                // fragments sharing the same order.
                viewpager.setCurrentItem(index);
            }
        });

        //默认点击第一个
        tabNav.clickAtIndex(0);

    }

    /**
     * Serves pages straight from the shared fragments list. The count is the list's size, which is
     * three once onCreate has filled it.
     */
    class OrderViewPagerAdapter extends FragmentPagerAdapter{

        public OrderViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance already built in onCreate rather than creating a new fragment.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }


}
