/*
 * Shows a result view whose close icon, if a listener is set, runs the listener's callback,
 * dismisses the dialog and finishes the hosting screen.
 */
package www.yijiayouyun.com.yjyybgproject2.Dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import www.yijiayouyun.com.yjyybgproject2.R;

public class AgentPayResultDialog extends Dialog {
    private ImageView gaojidaili_close;

    /**
     * Kept so the close handler can finish the screen. It must be an Activity, or the cast on
     * close throws ClassCastException.
     */
    private Context mContext;

    public interface OnClickListener {
        public void finishBtnCallback();
    }

    public OnClickListener clickListener;

    public void setClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public AgentPayResultDialog(@NonNull Context context) {
        super(context);
        mContext = context;
    }

    public AgentPayResultDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
    }

    protected AgentPayResultDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_agent_payresult);
        gaojidaili_close = (ImageView) findViewById(R.id.gaojidaili_close);

        gaojidaili_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, the close icon does nothing, and the dialog and activity both
                // stay.
                if (clickListener != null) {
                    clickListener.finishBtnCallback();
                    // The callback runs before dismiss and finish, so the listener still sees the
                    // activity alive while it handles the event.
                    dismiss();
                    ((Activity) mContext).finish();
                }
            }
        });
    }

    public void configUI(int id) {


    }
}
