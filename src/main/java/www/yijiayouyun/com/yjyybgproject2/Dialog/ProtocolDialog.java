/*
 * Process-wide singleton that builds a fresh agreement dialog on each show from the
 * dialog_protocol layout. Builder-style setters return the same instance, so calls chain, and the
 * title, button labels and listener persist across shows. Two ranges of the message text become
 * red clickable spans that report userClick or termsClick. Confirm closes the dialog before
 * calling sureClick. Cancel only records its time and calls cancleClick, and neither back nor an
 * outside touch closes the dialog.
 */
package www.yijiayouyun.com.yjyybgproject2.Dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import www.yijiayouyun.com.yjyybgproject2.R;

public class ProtocolDialog {

    /**
     * Lazily created on first getInstace() call. Because one object holds the listener and texts,
     * a value set by one caller remains for the next.
     */
    private static ProtocolDialog instace;
    private Dialog tipDialog;
    private OnTipItemClickListener listener;
    private String title = "服务协议和隐私政策", message, sure, cancle;
    /**
     * Time of the last cancel press, in elapsedRealtime milliseconds. It feeds the 500 ms check in
     * showConnectDialog.
     */
    private long clickTiem = 0;

    public static ProtocolDialog getInstace() {
        if (instace == null)
            synchronized (ProtocolDialog.class) {
                if (instace == null) {
                    instace = new ProtocolDialog();
                }
            }
        return instace;
    }

    public void showConnectDialog(Context context) {
        // The dismiss runs before the time check, so a reopen that is rejected still closes any
        // current dialog. For example, cancel at 10 000 ms and reopen at 10 300 ms gives 300 <
        // 500, so the old dialog closes and no new one is shown.
        dismiss();
        // ignore a reopen right after the cancel button was pressed
        long clickNow = SystemClock.elapsedRealtime();
        if (clickNow - clickTiem < 500) return;

        tipDialog = new AlertDialog.Builder(context).create();
        tipDialog.setCanceledOnTouchOutside(false);


        View view = LayoutInflater.from(context).inflate(R.layout.dialog_protocol, null, false);
        TextView tv_sava_dialog_title = (TextView) view.findViewById(R.id.tv_sava_dialog_title);
        TextView tv_sava_dialog_message = (TextView) view.findViewById(R.id.tv_sava_dialog_message);
        TextView tv_sava_dialog_cancel = (TextView) view.findViewById(R.id.tv_sava_dialog_cancel);
        TextView tv_sava_dialog_confirg = (TextView) view.findViewById(R.id.tv_sava_dialog_confirg);


        // clickable ranges for the two agreement links inside the message text
        SpannableStringBuilder style = new SpannableStringBuilder(tv_sava_dialog_message.getText().toString());
        // Offsets count characters of the layout's message text, which must be at least 186 long
        // or setSpan throws IndexOutOfBoundsException. With INCLUSIVE_EXCLUSIVE, characters
        // 173–178 give type 1 and 180–185 give type 2. Character 179 between them is not
        // clickable.
        style.setSpan(new CliclSpan(context,1), 173, 179, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        style.setSpan(new CliclSpan(context,2), 180, 186, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);


        tv_sava_dialog_message.setText(style);
        // Without LinkMovementMethod, taps on the TextView would not reach the ClickableSpan
        // handlers.
        tv_sava_dialog_message.setMovementMethod(LinkMovementMethod.getInstance());


        // A null or empty value keeps the layout's own text. The title starts with a default,
        // while cancle and sure start null.
        if (!TextUtils.isEmpty(title))
            tv_sava_dialog_title.setText(title);
        if (!TextUtils.isEmpty(cancle))
            tv_sava_dialog_cancel.setText(cancle);
        if (!TextUtils.isEmpty(sure))
            tv_sava_dialog_confirg.setText(sure);


        view.findViewById(R.id.tv_sava_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is not closed here. Closing after a cancel is left to cancleClick,
                // for example by calling dismiss(). The recorded time blocks a reopen within 500
                // ms.
                clickTiem = SystemClock.elapsedRealtime();
                if (listener != null)
                    listener.cancleClick();
            }
        });
        view.findViewById(R.id.tv_sava_dialog_confirg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tipDialog field still references the closed dialog until the next dismiss()
                // or showConnectDialog call clears or replaces it.
                tipDialog.dismiss();
                if (listener != null)
                    listener.sureClick();
            }
        });

        tipDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes the search key. Other keys, including back, pass
                // through, but back cannot close the dialog because setCancelable(false) is set
                // below.
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                }
                return false;
            }
        });

        // A transparent window background lets the custom layout's own background and shape show.
        tipDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        tipDialog.show();
        tipDialog.setCancelable(false);
        // The view is placed on the window after show(), so it replaces the content AlertDialog
        // sets up while it is first shown.
        tipDialog.getWindow().setContentView(view);


        Display display = ((WindowManager) context.getSystemService(context.WINDOW_SERVICE)).getDefaultDisplay();
        WindowManager.LayoutParams params = tipDialog.getWindow().getAttributes();
        // The dialog width is 80 % of the display width, truncated to an int. For example, 1080 px
        // gives 864.
        params.width = (int) (display.getWidth() * 0.8);
        tipDialog.getWindow().setAttributes(params);
    }

    /**
     * Safe to call when no dialog exists. Clearing the field lets the next show start fresh.
     */
    public void dismiss() {
        if (tipDialog != null) {
            if (tipDialog.isShowing())
                tipDialog.dismiss();

            tipDialog = null;
        }
    }

    public ProtocolDialog setOnTipItemClickListener(OnTipItemClickListener listener) {
        this.listener = listener;
        return this;
    }

    public ProtocolDialog title(String title) {
        this.title = title;
        return this;
    }

    public ProtocolDialog message(String message) {
        this.message = message;
        return this;
    }

    public ProtocolDialog sure(String sure) {
        this.sure = sure;
        return this;
    }

    public ProtocolDialog cancle(String cancle) {
        this.cancle = cancle;
        return this;
    }

    public interface OnTipItemClickListener {

        /**
         * call this method when click cancel button
         */
        void cancleClick();

        /**
         * call this method when click sure button
         */
        void sureClick();


        void userClick();
        void termsClick();
    }

    public void create(Context context) {
        showConnectDialog(context);
    }


    /**
     * Non-static inner span that reads the outer listener at click time, so a listener set after
     * the dialog appears still receives clicks. A value of 1 calls userClick, and any other value
     * calls termsClick.
     */
    class CliclSpan extends ClickableSpan {
        Integer mNum;
        Context mContext;

        public CliclSpan() {
        }

        public CliclSpan(Context context,Integer num) {
            mContext = context;
            mNum = num;
        }


        @Override
        public void onClick(@NonNull View widget) {
            if (listener != null){
                if (mNum==1){
                    listener.userClick();
                }else {
                    listener.termsClick();
                }
            }

        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            // Drawn red without the default underline.
            ds.setColor(Color.RED);
            ds.setUnderlineText(false);
        }
    }
}
