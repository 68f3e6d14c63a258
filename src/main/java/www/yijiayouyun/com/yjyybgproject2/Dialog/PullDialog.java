/*
 * Shows a dialog with three share buttons and an image carousel whose pages come from a POST to
 * the trade pull QR code endpoint. onCreate binds the views, gives the banner a Glide-based image
 * loader, starts the request and wires the buttons. The response callback later fills and starts
 * the banner. Share taps, and long presses on a page once storage access is granted, go to the
 * caller's OnClickListener, and a share tap also closes the dialog. The context passed to the
 * constructor must be an Activity, because the long press casts it to one to request the
 * permission.
 */
package www.yijiayouyun.com.yjyybgproject2.Dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONArray;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.bumptech.glide.Glide;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.youth.banner.Banner;
import com.youth.banner.BannerConfig;
import com.youth.banner.loader.ImageLoader;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import www.yijiayouyun.com.yjyybgproject2.Base.MyApplication;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.StringUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.ToastUtil;

public class PullDialog extends Dialog {
    private RelativeLayout dialog_container;
    private LinearLayout share_friend_btn;
    private LinearLayout share_timeline_btn;
    private LinearLayout share_link_btn;
    /**
     * Bound in onCreate and filled later by the request callback, so it is null until the dialog
     * has been created.
     */
    private Banner mBanner;
    /**
     * Kept so the long-press handler can cast it to Activity for the storage permission request.
     */
    private Context mContext;
    /**
     * Read each time a banner page is displayed and each time a button is tapped. While it is
     * null, share taps do nothing and pages get no long-press handler.
     */
    public OnClickListener clickListener;
    public void setClickListener(OnClickListener clickListener){
        this.clickListener = clickListener;
    }
    public PullDialog(@NonNull Context context) {
        super(context);
        this.mContext = context;
    }

    public PullDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        this.mContext = context;
    }

    protected PullDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.mContext = context;
    }

    public void configUI(String photo_path){

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_share);
        dialog_container = (RelativeLayout) findViewById(R.id.dialog_container);
        share_friend_btn = (LinearLayout) findViewById(R.id.share_friend_btn);
        share_timeline_btn = (LinearLayout) findViewById(R.id.share_timeline_btn);
        share_link_btn = (LinearLayout) findViewById(R.id.share_link_btn);
        mBanner = (Banner) findViewById(R.id.banner);
        // Pages change only on swipe, and the indicator dots sit centered.
        mBanner.isAutoPlay(false);
        mBanner.setIndicatorGravity(BannerConfig.CENTER);
        // Set before the request starts so the banner can render as soon as the response calls
        // start.
        mBanner.setImageLoader(new ImageLoader() {
            @Override
            public void displayImage(final Context context, final Object path, ImageView imageView) {
                // Each path from the response is appended to the fixed image host, so "a.png"
                // loads the host followed by "a.png".
                Glide.with(MyApplication.getContext()).load("https://images.example"  + path).into(imageView);
                // The listener is checked only when a page is displayed, so a listener set after
                // the pages were shown adds no long presses to them.
                if (clickListener!=null){
                    imageView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // The callback fires only after external storage write permission is
                            // granted, since the caller receives the URL in order to save the
                            // image.
                            XXPermissions.with((Activity) mContext)
                                    .permission(Permission.WRITE_EXTERNAL_STORAGE)
                                    .request(new OnPermission() {
                                        @Override
                                        public void hasPermission(List<String> granted, boolean isAll) {
                                            // isAll is true only when every requested permission
                                            // was granted, which here means the single storage
                                            // permission.
                                            if (isAll) {
                                                clickListener.longpressCallback("https://images.example"+path);
                                            }
                                        }
                                        @Override
                                        public void noPermission(List<String> denied, boolean quick) {
                                            ToastUtil.show(MyApplication.getContext(),"没有保存相册权限");
                                            // After the toast, opens the permission settings
                                            // screen for the denied list so the user can grant it
                                            // by hand.
                                            XXPermissions.startPermissionActivity(MyApplication.getContext(), denied);
                                        }
                                    });
                            // Returning true marks the long press as handled.
                            return true;
                        }
                    });
                }
            }
        });
        // The request runs asynchronously. If it throws JSONException, the stack trace is printed
        // and the dialog still opens with an empty banner.
        try {
            generate_qrcode();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //设置点击 外部取消事件
        dialog_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on the container itself close the dialog, while the buttons consume their
                // own taps.
                dismiss();
            }
        });
        //设置点击 分享事件回调
        share_friend_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes only after a listener has handled the tap. With no listener,
                // the tap is ignored and the dialog stays open.
                if(clickListener!=null){
                    clickListener.shareFriendCallback();
                    dismiss();
                }
            }
        });
        //设置点击 分享事件回调
        share_timeline_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(clickListener!=null){
                    clickListener.shareTimelineCallback();
                    dismiss();
                }
            }
        });
        //设置点击 分享事件回调
        share_link_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(clickListener!=null){
                    clickListener.shareLinkCallback();
                    dismiss();
                }
            }
        });
    }
    /**
     * Must run after onCreate, because the response writes into mBanner. A code of 200 with a data
     * array fills the banner, any other code shows the server's msg as a toast, and a 200 without
     * data changes nothing.
     */
    public void generate_qrcode() throws JSONException {
        JSONObject params = new JSONObject();
        // The body is an empty JSON object, and the only request-specific input is the
        // Authorization header. Both share dialogs use the tag "generate_qrcode", so cancelling by
        // that tag affects either request.
        AndroidNetworking.post("https://api.example/v2/qrcode/trade/pull")
                .addJSONObjectBody(params)
                .addHeaders("Authorization", StringUtils.getToken(true)) // 添加请求头
                .setTag("generate_qrcode")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("qrcode_pull", response.toString());
                        // The org.json response is parsed again with fastjson. A missing code
                        // reads as 0 and takes the toast branch.
                        com.alibaba.fastjson.JSONObject res_obj = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
                        if (res_obj.getIntValue("code") == 200) {
                            if (res_obj.get("data")!=null) {
                                JSONArray json_array = res_obj.getJSONArray("data");
                                // The array is serialized again and read as strings, so
                                // ["a.png","b.png"] gives two banner pages.
                                List<String> url_arr = JSONArray.parseArray(json_array.toJSONString(), String.class);
                                mBanner.setImages(url_arr);
                                mBanner.start();
                            }
                        } else {
                            ToastUtil.show(MyApplication.getContext(), res_obj.getString("msg"));
                        }
                    }
                    @Override
                    public void onError(ANError error) {
                        // Network and HTTP failures are only logged, and nothing is shown to the
                        // user.
                        Log.d("devuser", "hahahahhah");
                    }
                });
    }
    /**
     * Callbacks from the dialog: one for each of the three share choices, and one for a long press
     * that receives the full image URL once storage access is granted.
     */
    public interface OnClickListener{
        void shareFriendCallback();
        void shareTimelineCallback();
        void shareLinkCallback();
        void longpressCallback(String path);
    }
}
