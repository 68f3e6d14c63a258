/*
 * Two-button choice dialog. Each button calls its own listener method and then dismisses the
 * dialog, giving the caller one left or right answer per show.
 */
package www.yijiayouyun.com.yjyybgproject2.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.LinearLayout;

import www.yijiayouyun.com.yjyybgproject2.R;

public class IndexDialog extends Dialog {
    /**
     * These are clickable containers rather than Button widgets. They are looked up from
     * dialog_index in onCreate, so they are null until the dialog is shown.
     */
    private LinearLayout left_btn, right_btn;

    public interface OnClickListener {
        public void leftBtnCallback();

        public void rightBtnCallback();
    }

    public OnClickListener clickListener;

    public void setClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public IndexDialog(@NonNull Context context) {
        super(context);
    }

    public IndexDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected IndexDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_index);
        left_btn = (LinearLayout) findViewById(R.id.left_btn);
        right_btn = (LinearLayout) findViewById(R.id.right_btn);

        left_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The null check wraps the dismiss as well. Without a listener, neither button
                // closes the dialog, and the user can leave only by cancelling it (for example
                // with the back key), if the dialog allows that.
                if (clickListener!=null) {
                    clickListener.leftBtnCallback();
                    dismiss();
                }
            }
        });
        // Mirrors the left button: callback first, then dismiss, so the listener runs while the
        // dialog is still showing.
        right_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener!=null) {
                    clickListener.rightBtnCallback();
                    dismiss();
                }
            }
        });
    }

    public void configUI(String name) {


    }
}
