/*
 * Shows a share dialog whose image carousel is filled from a POST to the app-share QR code
 * endpoint. onCreate binds the layout, gives the banner a Glide-based image loader, fires the
 * request and wires the three share buttons and the outside-tap area. The response callback later
 * loads the returned paths into the banner, and request failures appear as a toast. User actions
 * go to the caller's OnClickListener; the context must be an Activity because a long press casts
 * it to one to ask for storage access.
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

public class ShareDialog extends Dialog {
    private RelativeLayout dialog_container;
    private LinearLayout share_friend_btn;
    private LinearLayout share_timeline_btn;
    private LinearLayout share_link_btn;
    /**
     * Null until onCreate runs, and images are set only from the request callback.
     */
    private Banner mBanner;
    /**
     * Kept only for the Activity cast in the long-press permission request, so it must be an
     * Activity.
     */
    private Context mContext;
    private String mQrCodeUrl;
    /**
     * While this is null, share taps neither call back nor dismiss, and displayed pages get no
     * long-press handler.
     */
    public OnClickListener clickListener;
    public void setClickListener(OnClickListener clickListener){
        this.clickListener = clickListener;
    }
    public ShareDialog(@NonNull Context context) {
        super(context);
        this.mContext = context;
    }

    public ShareDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        this.mContext = context;
    }

    protected ShareDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.mContext = context;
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
        // The carousel moves only on swipe, with indicator dots centered.
        mBanner.isAutoPlay(false);
        mBanner.setIndicatorGravity(BannerConfig.CENTER);
        // Set before generate_qrcode so that start in the callback has a loader to render each
        // page.
        mBanner.setImageLoader(new ImageLoader() {
            @Override
            public void displayImage(final Context context, final Object path, ImageView imageView) {
                // The page path is a suffix joined to the fixed image host, so "b.png" is loaded
                // from the host followed by "b.png".
                Glide.with(MyApplication.getContext()).load("https://images.example"  + path).into(imageView);
                // The check happens when the page is bound, so a listener assigned later leaves
                // already displayed pages without long presses.
                if (clickListener!=null){
                    imageView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // The long press triggers a permission request instead of calling the
                            // listener directly, so the URL is passed only once storage write
                            // access exists.
                            XXPermissions.with((Activity) mContext)
                                    .permission(Permission.WRITE_EXTERNAL_STORAGE)
                                    .request(new OnPermission() {
                                        @Override
                                        public void hasPermission(List<String> granted, boolean isAll) {
                                            // With one permission requested, isAll is true only
                                            // when that permission was granted.
                                            if (isAll) {
                                                clickListener.longpressCallback("https://images.example"+path);
                                            }
                                        }
                                        @Override
                                        public void noPermission(List<String> denied, boolean quick) {
                                            ToastUtil.show(MyApplication.getContext(),"没有保存相册权限");
                                            // Sends the user to the settings screen for the denied
                                            // permissions after the toast.
                                            XXPermissions.startPermissionActivity(MyApplication.getContext(), denied);
                                        }
                                    });
                            // Consumes the long press.
                            return true;
                        }
                    });
                }
            }
        });
        // The call only queues the request. Results arrive in the listener, and a JSONException is
        // just printed.
        try {
            generate_qrcode();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //设置点击 外部取消事件
        dialog_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only taps on the container's own area land here, because each share button
                // consumes its own taps.
                dismiss();
            }
        });
        //设置点击 分享事件回调
        share_friend_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls back first and then closes. Without a listener, nothing happens.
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

    public void configUI(String photo_path){

    }

    /**
     * Requires onCreate to have run first, because the callback writes to mBanner. A code of 200
     * with data starts the banner, a 200 without data does nothing, and any other code shows msg
     * as a toast.
     */
    public void generate_qrcode() throws JSONException {
        JSONObject params = new JSONObject();
        // Sends an empty JSON body and identifies the caller by the Authorization header only.
        AndroidNetworking.post("https://api.example/v2/qrcode/share/app")
                .addJSONObjectBody(params)
                .addHeaders("Authorization", StringUtils.getToken(true)) // 添加请求头
                .setTag("generate_qrcode")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("generate_qrcode", response.toString());
                        // The org.json result is parsed again with fastjson. An absent code counts
                        // as 0, which takes the toast branch.
                        com.alibaba.fastjson.JSONObject res_obj = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
                        if (res_obj.getIntValue("code") == 200) {
                            if (res_obj.get("data")!=null) {
                                JSONArray json_array = res_obj.getJSONArray("data");
                                // The data array is read as strings, so ["x.png"] yields one
                                // banner page.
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
                        // Unlike the success branch, a failed request shows the error message as a
                        // toast.
                        ToastUtil.show(MyApplication.getContext(), error.getMessage());
                    }
                });
    }

    /**
     * Share callbacks for the three buttons, plus the full image URL for a long press once storage
     * permission is granted.
     */
    public interface OnClickListener{
        void shareFriendCallback();
        void shareTimelineCallback();
        void shareLinkCallback();
        void longpressCallback(String path);
    }
}
