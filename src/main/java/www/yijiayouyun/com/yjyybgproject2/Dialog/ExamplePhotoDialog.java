/*
 * Displays sample screenshots in a dialog. Each image is fetched from a remote address with Glide
 * when the dialog is created, and the views show nothing until each download finishes. The layout
 * supplies five image views, and the click listener interface and setter follow the same pattern
 * as the other dialogs here.
 */
package www.yijiayouyun.com.yjyybgproject2.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import www.yijiayouyun.com.yjyybgproject2.Base.MyApplication;
import www.yijiayouyun.com.yjyybgproject2.R;

public class ExamplePhotoDialog extends Dialog {

    ImageView image_1, image_2, image_3, image_4, image_5;
    public interface OnClickListener {
        public void finishBtnCallback();
    }

    public OnClickListener clickListener;


    public void setClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public ExamplePhotoDialog(@NonNull Context context) {
        super(context);
    }

    public ExamplePhotoDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected ExamplePhotoDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_example_photo);
        image_1 = (ImageView) findViewById(R.id.image_1);
        image_2 = (ImageView) findViewById(R.id.image_2);
        image_3 = (ImageView) findViewById(R.id.image_3);
        image_4 = (ImageView) findViewById(R.id.image_4);
        image_5 = (ImageView) findViewById(R.id.image_5);

        // Glide loads asynchronously. Using the application context ties these requests to the
        // application's lifecycle rather than the dialog's, so closing the dialog does not cancel
        // them. A failed load leaves its view with whatever the layout provides.
        Glide.with(MyApplication.getContext()).load("https://images.example/dianzanjietu.jpeg").into(image_1);
        Glide.with(MyApplication.getContext()).load("https://images.example/guanzhujietu.jpeg").into(image_2);
        Glide.with(MyApplication.getContext()).load("https://images.example/pinglunjietu.jpeg").into(image_3);
        Glide.with(MyApplication.getContext()).load("https://images.example/zhuanfajietu.jpeg").into(image_4);
    }
}
