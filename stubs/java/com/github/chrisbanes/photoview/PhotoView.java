// Stand-in for PhotoView (com.github.chrisbanes.photoview): only the members this app calls; no zooming.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/** An ImageView whose click is reported to the OnPhotoTapListener with the tap's relative position. */
public class PhotoView extends ImageView {
    private OnPhotoTapListener photoTapListener;
    private float tapX = 0.5f;
    private float tapY = 0.5f;

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        photoTapListener = listener;
        setClickable(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getWidth() > 0 && getHeight() > 0) {
            // These are fractions of the view's size and every click is reported, while PhotoView
            // measures against the displayed image and reports taps inside it only.
            tapX = event.getX() / getWidth();
            tapY = event.getY() / getHeight();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (photoTapListener != null) {
            photoTapListener.onPhotoTap(this, tapX, tapY);
            handled = true;
        }
        // A click without a touch (e.g. performClick from code) reports the centre.
        tapX = 0.5f;
        tapY = 0.5f;
        return handled;
    }
}
