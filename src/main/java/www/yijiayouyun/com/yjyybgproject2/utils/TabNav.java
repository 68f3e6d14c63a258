/*
 * Horizontal row of equal-width tab labels built from a title array. Tapping a tab, or calling
 * clickAtIndex from code, marks that tab as selected and colors it, greys the rest, and then
 * passes the index to the listener.
 */
package www.yijiayouyun.com.yjyybgproject2.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

//一排标签  选中的标签变色
public class TabNav extends LinearLayout {
    private OnTabNavClickListener listener;

    public interface OnTabNavClickListener {
        void onTabNavClick(int index);
    }

    public TabNav(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setTitles(String[] titles) {
        // Old tabs are removed first, so calling setTitles again replaces the row instead of
        // adding to it.
        removeAllViews();
        for (int i = 0; i < titles.length; i++) {
            // A final copy is needed so each click listener keeps its own tab's position.
            final int index = i;
            TextView tab = new TextView(getContext());
            tab.setText(titles[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, 24, 0, 24);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickAtIndex(index);
                }
            });
            // Width 0 with weight 1 splits the row evenly among the tabs.
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public void setOnTabNavClickListener(OnTabNavClickListener listener) {
        this.listener = listener;
    }

    public void clickAtIndex(int index) {
        // An index outside 0 to count-1 leaves every tab unselected but still reaches the
        // listener.
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            tab.setSelected(i == index);
            tab.setTextColor(i == index ? 0xFFE8402E : Color.DKGRAY);
        }
        if (listener != null) {
            listener.onTabNavClick(index);
        }
    }
}
