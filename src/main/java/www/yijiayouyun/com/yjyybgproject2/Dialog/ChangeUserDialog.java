/*
 * Asks for a user id in a single text field and hands the entered text to the listener when the
 * confirm button is pressed, then closes the dialog.
 */
package www.yijiayouyun.com.yjyybgproject2.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import www.yijiayouyun.com.yjyybgproject2.R;

public class ChangeUserDialog extends Dialog {
    private EditText ed_user_id;

    private LinearLayout sure_btn;

    public interface OnClickListener {
        public void finishBtnCallback(String userId);
    }

    /**
     * If no listener is set, pressing confirm neither reports the text nor closes the dialog.
     */
    public OnClickListener clickListener;

    public void setClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public ChangeUserDialog(@NonNull Context context) {
        super(context);
    }

    public ChangeUserDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected ChangeUserDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_change_user);
        ed_user_id = (EditText) findViewById(R.id.ed_user_id);
        sure_btn = (LinearLayout) findViewById(R.id.sure_btn);

        sure_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // The text is passed as typed, without trimming or an empty check, so an empty
                    // id reaches the listener as "".
                    clickListener.finishBtnCallback(ed_user_id.getText().toString());
                    dismiss();
                }
            }
        });
    }

    public void configUI(int id) {
    }
}
