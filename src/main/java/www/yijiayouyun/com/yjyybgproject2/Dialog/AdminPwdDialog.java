/*
 * Collects an approve-or-refuse decision. A radio group switches between showing the password
 * input and the reason input. The confirm button sends type 2 (agree) or type 3 (refuse) to the
 * registered listener, along with both texts. The views are looked up in onCreate, so the handlers
 * exist only once the dialog has been shown. setClickListener can be called at any time before the
 * button is pressed.
 */
package www.yijiayouyun.com.yjyybgproject2.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import www.yijiayouyun.com.yjyybgproject2.Base.MyApplication;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.ToastUtil;

public class AdminPwdDialog extends Dialog {
    private RadioGroup radioGroup;
    private RadioButton agree_radio_btn, refuse_radio_btn;

    private LinearLayout pwd_container, reason_container;
    private EditText ed_pwd, ed_reason;

    private LinearLayout sure_btn;

    public interface OnClickListener {
        public void finishBtnCallback(int type, String pwd, String reason);
    }

    /**
     * When this is null, the confirm button does nothing at all: no callback, no toast and no
     * dismiss.
     */
    public OnClickListener clickListener;

    public void setClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public AdminPwdDialog(@NonNull Context context) {
        super(context);
    }

    public AdminPwdDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected AdminPwdDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_admin_pwd);
        radioGroup = (RadioGroup) findViewById(R.id.rg_type);
        agree_radio_btn = (RadioButton) findViewById(R.id.rb_type_agree);
        refuse_radio_btn = (RadioButton) findViewById(R.id.rb_type_refuse);
        ed_pwd = (EditText) findViewById(R.id.ed_pwd);
        ed_reason = (EditText) findViewById(R.id.ed_reason);
        sure_btn = (LinearLayout) findViewById(R.id.sure_btn);

        pwd_container = (LinearLayout) findViewById(R.id.pwd_container);
        reason_container = (LinearLayout) findViewById(R.id.reason_container);

        // This toggle only runs on a change, so before the first selection both containers keep
        // the visibility set in the layout.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (agree_radio_btn.isChecked()) {
                    pwd_container.setVisibility(View.VISIBLE);
                    reason_container.setVisibility(View.GONE);
                } else if (refuse_radio_btn.isChecked()) {
                    pwd_container.setVisibility(View.GONE);
                    reason_container.setVisibility(View.VISIBLE);
                }
            }
        });

        sure_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    if (agree_radio_btn.isChecked()) {
                        // Both texts are sent whichever container is visible. For example, if a
                        // reason is typed, then agree is chosen and confirmed, the callback gets
                        // type 2 plus the old reason. The password is not checked, so an empty
                        // string passes through.
                        clickListener.finishBtnCallback(2, ed_pwd.getText().toString(), ed_reason.getText().toString());
                    } else if (refuse_radio_btn.isChecked()) {
                        // TextUtils.isEmpty rejects only an empty string, so a reason of a single
                        // space is accepted and sent as type 3.
                        if (TextUtils.isEmpty(ed_reason.getText().toString())) {
                            // Refusal with no reason keeps the dialog open and shows a toast, so
                            // the user can fill the field and press again.
                            ToastUtil.show(MyApplication.getContext(), "请输入拒绝理由");
                            return;
                        }
                        clickListener.finishBtnCallback(3, ed_pwd.getText().toString(), ed_reason.getText().toString());
                    } else {
                        // With nothing selected, only a toast is shown, and the dialog stays open.
                        ToastUtil.show(MyApplication.getContext(), "请选择类型");
                        return;
                    }
                    // Reached after type 2 or type 3.
                    dismiss();
                }
            }
        });
    }

    public void configUI(int id) {


    }
}
