/*
 * Shows a reward amount with its unit and an underlined continue button whose tap is forwarded to
 * the caller's OnClickListener. The texts can be filled only after onCreate has bound the views.
 */
package www.yijiayouyun.com.yjyybgproject2.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.StringUtils;

/**
 * Reward dialog that can be left only through the listener, because back presses and touches
 * outside are ignored.
 */
public class TaskDoneDialog extends Dialog {
    private TextView continue_btn;
    /**
     * Bound in onCreate, and configUI writes the amount here.
     */
    private TextView tv_done_reward;
    private TextView tv_unit;
    /**
     * A tap on continue does not dismiss the dialog, so the listener is the only way to close it.
     */
    public OnClickListener clickListener;
    public void setClickListener(OnClickListener clickListener){
        this.clickListener = clickListener;
    }
    public TaskDoneDialog(@NonNull Context context) {
        super(context);
    }

    public TaskDoneDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected TaskDoneDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }
    /**
     * Must be called after onCreate, since the text views are null before it. If unit equals the
     * literal "元", num is formatted by StringUtils.priceText; any other unit shows num as plain
     * digits, so 5 with "pts" shows "5".
     */
    public void configUI(int num, String unit){
        if ("元".equals(unit)){
            tv_done_reward.setText(StringUtils.priceText(num));
        }else{
            tv_done_reward.setText(num+"");
        }
        tv_unit.setText(unit);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_task_done);
        // Works together with onBackPressed below, which skips the superclass call so back does
        // not cancel.
        setCanceledOnTouchOutside(false);
        tv_unit = (TextView) findViewById(R.id.tv_unit);
        continue_btn = (TextView) findViewById(R.id.continue_btn);
        //设置下划线
        continue_btn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv_done_reward = (TextView) findViewById(R.id.tv_done_reward);
        continue_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(clickListener!=null){
                    clickListener.finishBtnCallback();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        //防止用户任意关闭弹窗，设定为不允许关闭
    }
    /**
     * The single callback, called for each tap on continue.
     */
    public interface OnClickListener{
        void finishBtnCallback();
    }
}
