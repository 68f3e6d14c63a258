/*
 * Shows an invite page whose background image Glide loads from a remote URL. A button opens
 * ShareDialog, and a share link carrying the current user id is made on each click. The dialog's
 * four callbacks use that link. A long press passes an image URL to ImageUtils.donwloadImg. Two
 * callbacks pass the link to WXUtils.shareWeb with scene 0 or 1, and the launcher icon as the
 * thumbnail. The last callback copies the link to the clipboard.
 */
package www.yijiayouyun.com.yjyybgproject2.Fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;

import www.yijiayouyun.com.yjyybgproject2.Base.MyApplication;
import www.yijiayouyun.com.yjyybgproject2.Dialog.ShareDialog;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.ImageUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.StringUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.ToastUtil;
import www.yijiayouyun.com.yjyybgproject2.utils.WXUtils;

public class InventFragment extends Fragment {


    private LinearLayout invent_dialog_btn;
    private ImageView iv_invent_bg;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_invent,null,false);
        invent_dialog_btn=(LinearLayout) v.findViewById(R.id.invent_dialog_btn);
        iv_invent_bg=(ImageView) v.findViewById(R.id.iv_invent_bg);


        Glide.with(MyApplication.getContext())
                .load("https://web.adtask.example/static/images/invent_bg.png")
                .into(iv_invent_bg);

        invent_dialog_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {





                // The link is built on each click, so it carries the user id returned at that
                // moment.
                final String share_link = "https://web.adtask.example/share.html?pid="+StringUtils.getUserId();

                final ShareDialog dialog = new ShareDialog(getActivity(),
                        R.style.my_dialog);
                dialog.setClickListener(new ShareDialog.OnClickListener() {
                    @Override
                    public void longpressCallback(String imageUrl) {

                        ImageUtils.donwloadImg(getActivity(),imageUrl);

                    }

                    @Override
                    public void shareFriendCallback() {
                        // This call differs from the timeline callback only in its scene argument,
                        // 0 here and 1 there, and in its title text.
                        WXUtils.shareWeb(share_link, 0,"日进斗米", "海量的兼职任务等你做，丰富的任务佣金等你拿！",
                                ImageUtils.getBitmap(MyApplication.getContext(),R.mipmap.ic_launcher));
                    }
                    @Override
                    public void shareTimelineCallback() {
                        WXUtils.shareWeb(share_link, 1, "海量的兼职任务等你做，丰富的任务佣金等你拿！", "海量的兼职任务等你做，丰富的任务佣金等你拿！",
                                ImageUtils.getBitmap(MyApplication.getContext(),R.mipmap.ic_launcher));
                    }
                    @Override
                    public void shareLinkCallback() {
                        // Replaces the primary clip with the link as plain text under the label
                        // "Label", then confirms with a toast.
                        ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData mClipData = ClipData.newPlainText("Label", share_link);
                        cmb.setPrimaryClip(mClipData);
                        ToastUtil.show(MyApplication.getContext(),"分享链接已复制");


                    }
                });

                dialog.show();

            }
        });



        return v;
    }

}
