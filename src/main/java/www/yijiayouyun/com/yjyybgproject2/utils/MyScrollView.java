/*
 * ScrollView that forwards scroll offset changes, and whether a finger is down, to one optional
 * listener set through setOnScrollChanged. Both hooks call the parent's behaviour and only report
 * to the listener, without changing how the view scrolls.
 */
package www.yijiayouyun.com.yjyybgproject2.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

//可以监听滚动和手指按下抬起的ScrollView
public class MyScrollView extends ScrollView {
    /**
     * Null until set; both overrides then skip the callback.
     */
    private OnScrollChanged onScrollChanged;

    public interface OnScrollChanged {
        void onScroll(int x, int y, int oldx, int oldy);

        void onTouch(boolean isTouch);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChanged(OnScrollChanged onScrollChanged) {
        this.onScrollChanged = onScrollChanged;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if (onScrollChanged != null) {
            onScrollChanged.onScroll(x, y, oldx, oldy);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (onScrollChanged != null) {
            switch (ev.getAction()) {
                // DOWN and MOVE both report true, so onTouch(true) fires repeatedly during a drag.
                // UP and CANCEL report false once, when the gesture ends.
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    onScrollChanged.onTouch(true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    onScrollChanged.onTouch(false);
                    break;
            }
        }
        // Scrolling is left to ScrollView; the listener only observes.
        return super.onTouchEvent(ev);
    }
}
