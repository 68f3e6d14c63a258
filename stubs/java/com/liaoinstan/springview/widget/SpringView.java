// Stand-in for SpringView (com.liaoinstan.springview): only the members this app calls.
package com.liaoinstan.springview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.liaoinstan.springview.container.DefaultFooter;
import com.liaoinstan.springview.container.DefaultHeader;

/**
 * A container for one scrolling child. Dragging down while the child is at its top, past the
 * header's drag limit, calls onRefresh; dragging up while it is at its bottom, past the footer's
 * limit, calls onLoadmore (only when the footer is enabled). The header and footer are kept for
 * their drag limits and are not drawn.
 */
public class SpringView extends FrameLayout {

    public interface OnFreshListener {
        void onRefresh();

        void onLoadmore();
    }

    private OnFreshListener listener;
    private DefaultHeader header;
    private DefaultFooter footer;
    private boolean enableFooter = true;
    private final int touchSlop;
    private float downY;
    private int dragging; // 1 pulling down, -1 pulling up, 0 none

    public SpringView(Context context) {
        this(context, null);
    }

    public SpringView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setHeader(DefaultHeader header) {
        this.header = header;
    }

    public void setFooter(DefaultFooter footer) {
        this.footer = footer;
    }

    public void setListener(OnFreshListener listener) {
        this.listener = listener;
    }

    public void setEnableFooter(boolean enable) {
        enableFooter = enable;
    }

    public void onFinishFreshAndLoad() {
        View child = getChildAt(0);
        if (child != null) {
            child.setTranslationY(0);
        }
    }

    public void callFresh() {
        if (listener != null) {
            listener.onRefresh();
        }
    }

    public void callLoadmore() {
        if (enableFooter && listener != null) {
            listener.onLoadmore();
        }
    }

    /** Follows DOWN and MOVE; returns whether a pull has started. */
    private boolean track(MotionEvent ev, View child) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            dragging = 0;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && dragging == 0) {
            float dy = ev.getY() - downY;
            if (dy > touchSlop && !child.canScrollVertically(-1)) {
                dragging = 1;
            } else if (dy < -touchSlop && enableFooter && !child.canScrollVertically(1)) {
                dragging = -1;
            }
        }
        return dragging != 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View child = getChildAt(0);
        if (child == null) {
            return false;
        }
        return track(ev, child);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View child = getChildAt(0);
        if (child == null) {
            return super.onTouchEvent(ev);
        }
        track(ev, child);
        float dy = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (dragging != 0) {
                    child.setTranslationY(dragging > 0 ? Math.max(dy, 0) / 2 : Math.min(dy, 0) / 2);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Snaps the child straight back when the finger lifts, so nothing stays pulled
                // open while the listener works. SpringView keeps the header showing until
                // onFinishFreshAndLoad is called.
                child.setTranslationY(0);
                if (dragging > 0 && dy > limit(header)) {
                    callFresh();
                } else if (dragging < 0 && -dy > limit(footer)) {
                    callLoadmore();
                }
                dragging = 0;
                break;
            case MotionEvent.ACTION_CANCEL:
                child.setTranslationY(0);
                dragging = 0;
                break;
        }
        return true;
    }

    private int limit(DefaultHeader h) {
        return h != null ? h.getDragLimitHeight(h) : DefaultHeader.defaultLimit(getContext());
    }

    private int limit(DefaultFooter f) {
        return f != null ? f.getDragLimitHeight(f) : DefaultHeader.defaultLimit(getContext());
    }
}
