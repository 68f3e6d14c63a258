/*
 * Shows a background image and one button that opens a ShareDialog for an invite link carrying the
 * user id as pid. The dialog's callbacks save the QR image, share the link through WXUtils with 0
 * or 1 as the second argument, or copy it to the clipboard. The link is rebuilt on every tap, not
 * once per screen.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;

import www.yijiayouyun.com.yjyybgproject2.Base.BaseActivity;
import www.yijiayouyun.com.yjyybgproject2.Base.MyApplication;
import www.yijiayouyun.com.yjyybgproject2.Dialog.ShareDialog;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.ImageUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.StringUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.ToastUtil;
import www.yijiayouyun.com.yjyybgproject2.utils.WXUtils;

public class InventActivity extends BaseActivity {


    private LinearLayout invent_dialog_btn;
    private ImageView iv_invent_bg;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so BaseActivity's setup sees this content view.
        setContentView(R.layout.activity_invent);
        super.onCreate(savedInstanceState);

        invent_dialog_btn = (LinearLayout) findViewById(R.id.invent_dialog_btn);
        iv_invent_bg = (ImageView) findViewById(R.id.iv_invent_bg);

        // Glide loads the image asynchronously under the application context rather than this
        // activity's lifecycle.
        Glide.with(MyApplication.getContext()).load("https://web.site.example/static/images/invent_bg.png").into(iv_invent_bg);




        invent_dialog_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Built inside the click so each dialog uses the user id current at tap time. All
                // four callbacks below capture this local.
                String share_url = "https://web.site.example/share.html?pid="+StringUtils.getUserId();

                // A fresh dialog per tap, so the callbacks never outlive or mix with an earlier
                // showing.
                ShareDialog shareDialog = new ShareDialog(InventActivity.this, R.style.my_dialog);
                shareDialog.setClickListener(new ShareDialog.OnClickListener() {
                    @Override
                    public void longpressCallback(String qrcode_url) {
                        // The image url is supplied by the dialog; saving it is handed to
                        // ImageUtils with this activity as context.
                        ImageUtils.donwloadImg(InventActivity.this, qrcode_url);
                    }

                    @Override
                    public void shareFriendCallback() {
                        // Passes 0 with a short title, the slogan as the description and the
                        // launcher icon as the thumbnail.
                        WXUtils.shareWeb(share_url, 0, "日进斗米", "海量的兼职任务等你做，丰富的任务佣金等你拿！", ImageUtils.getBitmap(MyApplication.getContext(), R.mipmap.ic_launcher));
                    }

                    @Override
                    public void shareTimelineCallback() {
                        // Passing 1 instead repeats the slogan as both the title and the
                        // description.
                        WXUtils.shareWeb(share_url, 1, "海量的兼职任务等你做，丰富的任务佣金等你拿！", "海量的兼职任务等你做，丰富的任务佣金等你拿！", ImageUtils.getBitmap(MyApplication.getContext(), R.mipmap.ic_launcher));
                    }

                    @Override
                    public void shareLinkCallback() {
                        // Overwrites the primary clip with the invite link; only the text is
                        // pasted, not the "Label".
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Label", share_url);
                        clipboard.setPrimaryClip(clip);
                        ToastUtil.show(MyApplication.getContext(), "分享链接已复制");
                    }
                });
                shareDialog.show();
            }
        });
    }
}
