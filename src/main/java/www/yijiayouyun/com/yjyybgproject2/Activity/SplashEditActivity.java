/*
 * Form for buying a splash-screen ad placement. It shows five intro images and fetches the unit
 * price. It recomputes the total whenever the view count is edited, and uploads one picked image.
 * pay_btn then creates an order and hands the returned payment parameters to WXUtils.wxPay. The
 * fields carry state between the steps: mSinglePrice is set by the price request and read by
 * cal_price, and file_path is set by the upload callback and required by create_order. An is_admin
 * extra of 1 leaves the price and count rows as the layout has them. It also skips the count
 * checks and lets an empty count be sent as 10000000 views.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.bumptech.glide.Glide;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.XXPermissions;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import www.yijiayouyun.com.yjyybgproject2.Base.BaseActivity;
import www.yijiayouyun.com.yjyybgproject2.Base.MyApplication;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.NetUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.StringUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.ToastUtil;
import www.yijiayouyun.com.yjyybgproject2.utils.WXUtils;

public class SplashEditActivity extends BaseActivity {
    private ImageView splash_edit_intro1,splash_edit_intro2,splash_edit_intro3,splash_edit_intro4,splash_edit_intro5;
    private LinearLayout price_container,count_container,pay_btn;
    private TextView tv_price,tv_pay_fee;
    private ImageView iv_pic;
    private RelativeLayout upload_btn;
    /**
     * Server-side path returned by the image upload; it stays null until an upload finishes, and
     * create_order stops while it is empty.
     */
    private String file_path;
    private EditText ed_ad_link,edit_ad_count;
    /**
     * Unit price from get_task_price; until that reply arrives it is 0, so any total computed
     * before then is 0.
     */
    private int mSinglePrice=0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_splash_edit);
        super.onCreate(savedInstanceState);
        // Missing extra defaults to 0; only the exact value 1 is treated as admin.
        int is_admin =getIntent().getIntExtra("is_admin",0);
        splash_edit_intro1=(ImageView)findViewById(R.id.splash_edit_intro1);
        splash_edit_intro2=(ImageView)findViewById(R.id.splash_edit_intro2);
        splash_edit_intro3=(ImageView)findViewById(R.id.splash_edit_intro3);
        splash_edit_intro4=(ImageView)findViewById(R.id.splash_edit_intro4);
        splash_edit_intro5=(ImageView)findViewById(R.id.splash_edit_intro5);
        Glide.with(MyApplication.getContext()).load("https://static.app.example/apply_ad1.jpeg").into(splash_edit_intro1);
        Glide.with(MyApplication.getContext()).load("https://static.app.example/apply_ad2.jpeg").into(splash_edit_intro2);
        Glide.with(MyApplication.getContext()).load("https://static.app.example/apply_ad3.jpeg").into(splash_edit_intro3);
        Glide.with(MyApplication.getContext()).load("https://static.app.example/apply_ad4.jpeg").into(splash_edit_intro4);
        Glide.with(MyApplication.getContext()).load("https://static.app.example/apply_ad5.jpeg").into(splash_edit_intro5);
        price_container=(LinearLayout)findViewById(R.id.price_container);
        count_container=(LinearLayout)findViewById(R.id.count_container);
        tv_pay_fee=(TextView)findViewById(R.id.tv_pay_fee);
        iv_pic=(ImageView)findViewById(R.id.iv_pic);
        upload_btn=(RelativeLayout)findViewById(R.id.upload_btn);
        ed_ad_link=(EditText)findViewById(R.id.ed_ad_link);
        edit_ad_count=(EditText)findViewById(R.id.edit_ad_count);
        tv_price=(TextView)findViewById(R.id.tv_price);
        pay_btn=(LinearLayout)findViewById(R.id.pay_btn);
        // Only non-admin users get these rows made visible; for admins they keep the layout's own
        // visibility.
        if (is_admin!=1){
            price_container.setVisibility(View.VISIBLE);
            count_container.setVisibility(View.VISIBLE);
        }
        tv_nav_title.setText("开屏投放");
        TextWatcher watcher=new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Recomputes the total on every edit of the count field, the only field this
                // watcher is attached to.
                cal_price();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        edit_ad_count.addTextChangedListener(watcher);
        try {
            get_task_price();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        upload_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gallery opens only when every requested permission is granted; a partial
                // grant does nothing.
                XXPermissions.with(SplashEditActivity.this)
                        .permission(Manifest.permission.CAMERA)
                        .request(new OnPermission() {
                            @Override
                            public void hasPermission(List<String> granted, boolean isAll) {
                                if (isAll){
                                    PictureSelector.create(SplashEditActivity.this)
                                            .openGallery(PictureMimeType.ofImage())
                                            .maxSelectNum(1)
                                            .forResult(PictureConfig.CHOOSE_REQUEST);
                                }
                            }

                            @Override
                            public void noPermission(List<String> denied, boolean quick) {
                                ToastUtil.show(MyApplication.getContext(),"没有读取相册权限");
                                // On denial, shows a message and opens the settings page for the
                                // denied permissions.
                                XXPermissions.startPermissionActivity(MyApplication.getContext(), denied);

                            }
                        });
            }
        });
        pay_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    create_order();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }
    /**
     * Total is count times unit price, e.g. 5 views at a unit price of 200 gives 1000, which
     * priceText then formats; an empty field gives 0.
     */
    private void cal_price(){
        int _total=0;
        if (!TextUtils.isEmpty(edit_ad_count.getText().toString())){
            _total=_total+Integer.parseInt(edit_ad_count.getText().toString())*mSinglePrice;
        }
        tv_pay_fee.setText(StringUtils.priceText(_total));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for the picker's CHOOSE_REQUEST is handled.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case PictureConfig.CHOOSE_REQUEST:
                    List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
                    // Only the first picked item is used, matching maxSelectNum(1).
                    if (selectList.size()>0){
                        LocalMedia media=selectList.get(0);
                        NetUtils netUtils=new NetUtils();
                        netUtils.setCallback(new NetUtils.Callback() {
                            @Override
                            public void dowork() {

                            }

                            @Override
                            public void faillcallback() {

                            }

                            @Override
                            public void upload_finish(String file_path_link) {
                                // Keeps the returned path for the order and previews it by
                                // prefixing the media host to that path.
                                file_path=file_path_link;
                                Glide.with(MyApplication.getContext()).load("https://media.app.example"+file_path_link).into(iv_pic);
                            }
                        });
                        netUtils.upload_img(media.getPath(),"pic");
                    }
                    break;
            }
        }
    }
    private void get_task_price() throws JSONException {

        JSONObject params = new JSONObject();
        // matter_type 3 matches the type 3 given to the matter when the order is created.
        params.put("matter_type", 3);
            AndroidNetworking.post("https://user.app.example/v2/trade/item/price")
                    .addHeaders("Authorization", StringUtils.getToken(true))
                    .addJSONObjectBody(params)
                    .setTag("get_task_price")
                    .setPriority(Priority.MEDIUM)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("get_task_price",response.toString());
                            com.alibaba.fastjson.JSONObject response_obj=com.alibaba.fastjson.JSONObject.parseObject(response.toString());
                            if (response_obj.getIntValue("code")==200){
                                com.alibaba.fastjson.JSONObject data=response_obj.getJSONObject("data");
                               // The unit price is read from the view field of data and shown with
                               // a per-time suffix.
                               mSinglePrice=data.getIntValue("view");
                                tv_price.setText(StringUtils.priceText(data.getIntValue("view"))+"元/次");
                            }else{
                                ToastUtil.show(MyApplication.getContext(),response_obj.getString("msg"));
                            }
                        }
                        @Override
                        public void onError(ANError anError) {

                        }
                    });
    }
    private void create_order() throws JSONException {
       // is_admin is read from the intent again rather than kept from onCreate.
       int is_admin=getIntent().getIntExtra("is_admin", 0);
        if (is_admin!=1){
            // Checks run in order: count present, then count above zero, then an uploaded image;
            // the first failure shows a message and returns.
            if (TextUtils.isEmpty(edit_ad_count.getText().toString())){
                ToastUtil.show(MyApplication.getContext(),"请填写投放次数");
                return;
            }else{
                if (Integer.parseInt(edit_ad_count.getText().toString())<=0){
                    ToastUtil.show(MyApplication.getContext(),"投放次数必须大于0次");
                    return;
                }
            }
        }

        if (TextUtils.isEmpty(file_path)){
            ToastUtil.show(MyApplication.getContext(),"请上传广告图片");
            return;
        }
        JSONObject params = new JSONObject();
        params.put("name", "广告投放");
        // Start time is the current epoch time in seconds (milliseconds divided by 1000).
        params.put("start_time", (new Date().getTime())/1000);
        com.alibaba.fastjson.JSONObject matter_data=new com.alibaba.fastjson.JSONObject();
        matter_data.put("name","广告投放");
        matter_data.put("type",3);
        com.alibaba.fastjson.JSONObject matter_config=new com.alibaba.fastjson.JSONObject();
        matter_config.put("url",ed_ad_link.getText().toString());
        matter_config.put("file_path",file_path);
        // The config with the link and image path is stored as a JSON string inside matter, not as
        // a nested object.
        matter_data.put("config",matter_config.toJSONString());
        params.put("matter",matter_data);
        com.alibaba.fastjson.JSONObject config=new com.alibaba.fastjson.JSONObject();
        // An empty count, which only the admin path can reach, is sent as 10000000 views.
        if (!TextUtils.isEmpty(edit_ad_count.getText().toString())){
            config.put("view_num",Integer.parseInt(edit_ad_count.getText().toString()));
        }else{
            config.put("view_num",10000000);
        }
        params.put("config",config);
        AndroidNetworking.post("https://user.app.example/v1/trade/create")
                .addHeaders("Authorization", StringUtils.getToken(true))
                .addJSONObjectBody(params)
                .setTag("EditAd")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("editAd",response.toString());
                        com.alibaba.fastjson.JSONObject response_obj=com.alibaba.fastjson.JSONObject.parseObject(response.toString());
                        if (response_obj.getIntValue("code")==200){
                            // Payment starts only when data is present; the success message and
                            // finish() follow either way on code 200.
                            if (response_obj.get("data")!=null){
                                com.alibaba.fastjson.JSONObject data=response_obj.getJSONObject("data");
                                WXUtils.wxPay(data.getJSONObject("wxpay_params"),null);
                            }
                            ToastUtil.show(MyApplication.getContext(),"发布成功");
                            finish();
                        }else{
                            ToastUtil.show(MyApplication.getContext(),response_obj.getString("msg"));
                        }
                    }
                    @Override
                    public void onError(ANError anError) {
                        // A network failure shows the error message and keeps the form open so the
                        // user can try again.
                        ToastUtil.show(MyApplication.getContext(),anError.getMessage());
                    }
                });
    }
}
