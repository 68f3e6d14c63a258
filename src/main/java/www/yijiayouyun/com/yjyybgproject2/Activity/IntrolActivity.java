/*
 * Shows six remote detail images and offers two ways to spread a referral link built from the
 * current user id: copying it straight to the clipboard, or opening a PullDialog. The dialog's
 * callbacks save a QR image, share the link through WXUtils, or copy it. The link is built once in
 * onCreate and captured by every listener, so all actions use the same value for the life of the
 * activity.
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
import www.yijiayouyun.com.yjyybgproject2.Dialog.PullDialog;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.ImageUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.StringUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.ToastUtil;
import www.yijiayouyun.com.yjyybgproject2.utils.WXUtils;

public class IntrolActivity extends BaseActivity {


    private LinearLayout copy_btn;
    private LinearLayout share_wx_btn;
    private ImageView iv_1;
    private ImageView iv_2;
    private ImageView iv_3;
    private ImageView iv_4;
    private ImageView iv_5;
    private ImageView iv_6;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so BaseActivity's setup already sees this
        // content view.
        setContentView(R.layout.activity_introl);
        super.onCreate(savedInstanceState);

        copy_btn = (LinearLayout) findViewById(R.id.copy_btn);
        share_wx_btn = (LinearLayout) findViewById(R.id.share_wx_btn);
        iv_1 = (ImageView) findViewById(R.id.iv_1);
        iv_2 = (ImageView) findViewById(R.id.iv_2);
        iv_3 = (ImageView) findViewById(R.id.iv_3);
        iv_4 = (ImageView) findViewById(R.id.iv_4);
        iv_5 = (ImageView) findViewById(R.id.iv_5);
        iv_6 = (ImageView) findViewById(R.id.iv_6);


        // Each image loads on its own and asynchronously, so the order of these six calls does not
        // decide which one appears first.
        Glide.with(MyApplication.getContext()).load("https://web.site.example/static/images/rjdm_detail_01.jpg").into(iv_1);
        Glide.with(MyApplication.getContext()).load("https://web.site.example/static/images/rjdm_detail_02.jpg").into(iv_2);
        Glide.with(MyApplication.getContext()).load("https://web.site.example/static/images/rjdm_detail_03.jpg").into(iv_3);
        Glide.with(MyApplication.getContext()).load("https://web.site.example/static/images/rjdm_detail_04.jpg").into(iv_4);
        Glide.with(MyApplication.getContext()).load("https://web.site.example/static/images/rjdm_detail_05.jpg").into(iv_5);
        Glide.with(MyApplication.getContext()).load("https://web.site.example/static/images/rjdm_detail_06.jpg").into(iv_6);




        // pull_uid carries StringUtils.getUserId(). The value is read only here, so a user id
        // change while this screen is open does not reach the link.
        String share_url = "https://web.site.example/#pull?pull_uid="+ StringUtils.getUserId();

        copy_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // This replaces whatever is on the primary clip. Only share_url is pasted; the
                // "Label" text is just a description of the clip.
                ClipData clip = ClipData.newPlainText("Label", share_url);
                clipboard.setPrimaryClip(clip);
                ToastUtil.show(MyApplication.getContext(), "分享链接已复制,请在浏览器中打开");
            }
        });


        share_wx_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog and a new listener are created on each tap, so no state carries
                // over between showings.
                PullDialog shareDialog = new PullDialog(IntrolActivity.this, R.style.my_dialog);
                shareDialog.setClickListener(new PullDialog.OnClickListener() {
                    @Override
                    public void longpressCallback(String qrcode_url) {
                        // The QR url comes from the dialog, not from share_url. The download is
                        // handed to ImageUtils with this activity as its context.
                        ImageUtils.donwloadImg(IntrolActivity.this, qrcode_url);
                    }

                    @Override
                    public void shareFriendCallback() {
                        // Passes 0 as the second argument, with a short title, the slogan as the
                        // description and the launcher icon as the thumbnail bitmap.
                        WXUtils.shareWeb(share_url, 0, "日进斗米", "全网首款真实流量池APP，为你轻松获取优质流量！", ImageUtils.getBitmap(MyApplication.getContext(), R.mipmap.ic_launcher));
                    }

                    @Override
                    public void shareTimelineCallback() {
                        // Same call as the friend share, except it passes 1 and uses the slogan as
                        // both the title and the description.
                        WXUtils.shareWeb(share_url, 1, "全网首款真实流量池APP，为你轻松获取优质流量！", "全网首款真实流量池APP，为你轻松获取优质流量！", ImageUtils.getBitmap(MyApplication.getContext(), R.mipmap.ic_launcher));
                    }

                    @Override
                    public void shareLinkCallback() {
                        // Same clipboard logic as copy_btn, but the toast omits the hint to open
                        // the link in a browser.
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
