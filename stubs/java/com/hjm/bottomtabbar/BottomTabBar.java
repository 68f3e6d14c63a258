// Stand-in for the BottomTabBar library (com.hjm.bottomtabbar): only the members this app calls.
package com.hjm.bottomtabbar;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A content frame above a row of tabs. Each tab shows its fragment in the frame; the first tab
 * added is selected. Switching detaches the old tab's fragment and attaches the new one.
 */
public class BottomTabBar extends LinearLayout {
    private static final int SELECTED_COLOR = 0xFFF76B1C;
    private static final int NORMAL_COLOR = 0xFF666666;

    private final FrameLayout content;
    private final View divider;
    private final LinearLayout tabRow;
    private final List<Tab> tabs = new ArrayList<>();
    private FragmentManager manager;
    private float fontSize = 12;
    private int current = -1;

    private static class Tab {
        String title;
        int selectedRes;
        int normalRes;
        Class<?> fragmentClass;
        ImageView icon;
        TextView text;
        Fragment fragment;
    }

    public BottomTabBar(Context context) {
        this(context, null);
    }

    public BottomTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        content = new FrameLayout(context);
        content.setId(View.generateViewId());
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        divider = new View(context);
        divider.setBackgroundColor(Color.LTGRAY);
        divider.setVisibility(GONE);
        addView(divider, new LayoutParams(LayoutParams.MATCH_PARENT, 1));
        tabRow = new LinearLayout(context);
        tabRow.setOrientation(HORIZONTAL);
        addView(tabRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public BottomTabBar init(FragmentManager manager) {
        this.manager = manager;
        return this;
    }

    public BottomTabBar setFontSize(float sp) {
        fontSize = sp;
        for (Tab tab : tabs) {
            tab.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        }
        return this;
    }

    public BottomTabBar isShowDivider(boolean show) {
        divider.setVisibility(show ? VISIBLE : GONE);
        return this;
    }

    public BottomTabBar addTabItem(String title, int selectedRes, int normalRes, Class<?> fragmentClass) {
        final Tab tab = new Tab();
        tab.title = title;
        tab.selectedRes = selectedRes;
        tab.normalRes = normalRes;
        tab.fragmentClass = fragmentClass;
        final int index = tabs.size();

        LinearLayout item = new LinearLayout(getContext());
        item.setOrientation(VERTICAL);
        item.setGravity(Gravity.CENTER);
        int pad = (int) (4 * getResources().getDisplayMetrics().density);
        item.setPadding(0, pad, 0, pad);
        int iconSize = (int) (24 * getResources().getDisplayMetrics().density);
        tab.icon = new ImageView(getContext());
        item.addView(tab.icon, new LayoutParams(iconSize, iconSize));
        tab.text = new TextView(getContext());
        tab.text.setText(title);
        tab.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        item.addView(tab.text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                select(index);
            }
        });
        tabRow.addView(item, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        tabs.add(tab);

        if (current < 0) {
            select(0);
        } else {
            paint(tab, false);
        }
        return this;
    }

    private void paint(Tab tab, boolean selected) {
        tab.icon.setImageResource(selected ? tab.selectedRes : tab.normalRes);
        tab.text.setTextColor(selected ? SELECTED_COLOR : NORMAL_COLOR);
    }

    private void select(int index) {
        if (index == current) {
            return;
        }
        FragmentTransaction ft = manager.beginTransaction();
        if (current >= 0 && tabs.get(current).fragment != null) {
            ft.detach(tabs.get(current).fragment);
            paint(tabs.get(current), false);
        }
        Tab tab = tabs.get(index);
        String tag = "bottomtabbar:" + index;
        if (tab.fragment == null) {
            // After the activity is recreated the manager already holds the fragment under its tag.
            tab.fragment = manager.findFragmentByTag(tag);
        }
        if (tab.fragment == null) {
            tab.fragment = Fragment.instantiate(getContext(), tab.fragmentClass.getName());
            ft.add(content.getId(), tab.fragment, tag);
        } else {
            ft.attach(tab.fragment);
        }
        ft.commit();
        paint(tab, true);
        current = index;
    }
}
