/*
 * Shows the detail of one notice: it posts the notice id taken from the launching intent and fills
 * the screen from the single response. The response gives the reason and reward text, a task title
 * built from the task's boolean config flags, and one thumbnail per uploaded image under task_log.
 * The finished title then decides which example images go into the second container, so the flag
 * loop must run before those checks. All thumbnails and example images share one PhotoView
 * overlay: tapping a thumbnail shows it with the full image, and tapping the photo hides it again.
 * The jump button opens a scheme path from the same response.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import www.yijiayouyun.com.yjyybgproject2.Base.BaseActivity;
import www.yijiayouyun.com.yjyybgproject2.Base.MyApplication;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.MathUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.StringUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.ToastUtil;

public class MessageDetailActivity extends BaseActivity{
    private TextView tv_reason;
    private TextView tv_task_title;
    private TextView tv_reward;
    private TextView jump_btn;
    /**
     * Receives one thumbnail per entry of task_log.imgs, in array order.
     */
    private LinearLayout image_container;
    /**
     * Full-size viewer shared by every thumbnail and example image; each tap loads a new image
     * into this same view.
     */
    private PhotoView photo_view;
    /**
     * Receives the example images, one per action named in the built title except 完播, which has no
     * example.
     */
    private LinearLayout example_container;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The content view is set before super.onCreate, so the layout is already in place when
        // BaseActivity's onCreate runs; tv_nav_title, inherited from BaseActivity, is only touched
        // after that call.
        setContentView(R.layout.activity_message_detail);
        super.onCreate(savedInstanceState);

        tv_reason = findViewById(R.id.tv_reason);
        tv_reward = findViewById(R.id.tv_reward);
        jump_btn = findViewById(R.id.jump_btn);
        tv_task_title = findViewById(R.id.tv_task_title);
        image_container = findViewById(R.id.image_container);
        example_container = findViewById(R.id.example_container);
        photo_view = findViewById(R.id.photo_view);

        // A tap on the displayed photo hides the overlay, which brings the thumbnails underneath
        // back into view.
        photo_view.setOnPhotoTapListener(new OnPhotoTapListener() {
            @Override
            public void onPhotoTap(ImageView view, float x, float y) {
                view.setVisibility(View.GONE);
            }
        });
        tv_nav_title.setText("消息详情");
        // A JSONException can only come from building the request body, before anything is sent;
        // it is logged and the screen stays as the layout defines it.
        try {
            requestData();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one POST whose body is {"id": n}, where n is the intent's int extra "id", or 0 if the
     * extra is absent, with the token from StringUtils.getToken(true) as the Authorization header.
     * Every view update happens in the response listener on the request's callback. In this file
     * it is called only from onCreate, so the containers are filled once and never cleared.
     */
    public void requestData() throws JSONException {
        JSONObject data = new JSONObject();
        data.put("id", getIntent().getIntExtra("id", 0));
        AndroidNetworking.post("https://user.api.example/v1/user/notice/detail")
                .addJSONObjectBody(data)
                .addHeaders("Authorization", StringUtils.getToken(true))
                .setTag("cash_log")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.d("app_debug",response.toString());
                        // The org.json response is re-parsed as a fastjson object to use its typed
                        // getters; getIntValue gives 0 when "code" is missing, which sends the
                        // response to the error toast.
                        com.alibaba.fastjson.JSONObject jsonObject = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
                        if(jsonObject.getIntValue("code")==200){
                            com.alibaba.fastjson.JSONObject data = jsonObject.getJSONObject("data");
                            com.alibaba.fastjson.JSONObject user_notice = data.getJSONObject("user_notice");
                            // The server's content text is shown after the fixed 扣款原因 prefix.
                            tv_reason.setText("扣款原因："+user_notice.getString("content"));
                            com.alibaba.fastjson.JSONObject taskJson = data.getJSONObject("task");
                            com.alibaba.fastjson.JSONObject config = taskJson.getJSONObject("config");
                            // Builds the task title from the config flags: it starts as 真人, and
                            // each recognised key whose value is true appends its label. Example:
                            // need_view=true, need_comment=false, need_like=true gives 真人完播 + 点赞,
                            // with the labels in the order the entries come out of the entry set.
                            // Unrecognised keys and false flags add nothing.
                            Iterator<Map.Entry<String, Object>> iterator = config.entrySet().iterator();
                            String title = "真人";
                            int i = 0;
                            while(iterator.hasNext()){
                                Map.Entry<String, Object> entry = iterator.next();
                                // The cast expects every config value, including those of
                                // unrecognised keys, to be a JSON boolean.
                                boolean value = (Boolean) entry.getValue();
                                if("need_view".equals(entry.getKey())){
                                    if(value){
                                        // i counts the labels added so far, so " + " goes only
                                        // before the second and later labels; the first label
                                        // follows 真人 directly.
                                        if(i>0){
                                            title += " + ";
                                        }
                                        title+="完播";
                                        i++;
                                    }
                                }else if("need_comment".equals(entry.getKey())){
                                    if(value){
                                        if(i>0){
                                            title += " + ";
                                        }
                                        title+="评论";
                                        i++;
                                    }
                                }else if("need_like".equals(entry.getKey())){
                                    if(value){
                                        if(i>0){
                                            title += " + ";
                                        }
                                        title+="点赞";
                                        i++;
                                    }
                                }else if("need_trans".equals(entry.getKey())){
                                    if(value){
                                        if(i>0){
                                            title += " + ";
                                        }
                                        title+="转发";
                                        i++;
                                    }
                                }else if("need_focus".equals(entry.getKey())){
                                    if(value){
                                        if(i>0){
                                            title += " + ";
                                        }
                                        title+="关注";
                                        i++;
                                    }
                                }
                            }
                            // The same title string is searched below to decide which example
                            // images to add, so it must be complete before those checks.
                            tv_task_title.setText(title);
                            // The reward is shown as a deduction: a leading minus sign, the
                            // integer "reward" formatted by StringUtils.priceText, then 元; a
                            // missing reward reads as 0.
                            tv_reward.setText("-"+StringUtils.priceText(data.getIntValue("reward"))+"元");
                            jump_btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // matter.config.scheme_path is read from the captured response
                                    // only when the button is tapped, not when the response
                                    // arrives.
                                    com.alibaba.fastjson.JSONObject matter = data.getJSONObject("matter");
                                    com.alibaba.fastjson.JSONObject configJson = matter.getJSONObject("config");
                                    String url = configJson.getString("scheme_path");
                                    // The scheme_path is opened by whatever app handles that URI.
                                    // If none does, a toast asks to install 抖音.
                                    Uri uri = Uri.parse(url);
                                    Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                                    // NEW_TASK together with CLEAR_TASK starts the target in its
                                    // own task and clears any activities already in that task.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    try {
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        ToastUtil.show(MyApplication.getContext(),"请先安装抖音");
                                    }
                                }
                            });
                            com.alibaba.fastjson.JSONObject task_log = data.getJSONObject("task_log");
                            // Each entry of imgs is a path appended to the image host prefix; the
                            // same full URL is used for both the thumbnail and the overlay.
                            JSONArray imgsArr = task_log.getJSONArray("imgs");
                            for (Object img: imgsArr){
                                // Every thumbnail and example image is 90 by 160 dp, converted to
                                // pixels for the current display.
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MathUtils.convertDpToPixel(90, MyApplication.getContext()), MathUtils.convertDpToPixel(160, MyApplication.getContext()));
                                // All four margins work out to zero, so the thumbnails sit edge to
                                // edge.
                                params.setMargins(MathUtils.convertDpToPixel(0, MyApplication.getContext()),0,0,0);
                                ImageView imageView = new ImageView(MyApplication.getContext());
                                imageView.setLayoutParams(params);
                                image_container.addView(imageView);
                                Glide
                                        .with(MyApplication.getContext())
                                        .load("https://images.example"+img)
                                        .into(imageView);
                                // The lambda keeps this iteration's img, so each thumbnail opens
                                // its own image in the overlay.
                                imageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        photo_view.setVisibility(View.VISIBLE);
                                        Glide
                                                .with(MyApplication.getContext())
                                                .load("https://images.example"+img)
                                                .into(photo_view);
                                    }
                                });
                            }
                            //评论示例图
                            if(title.indexOf("评论")!=-1){
                                // Runs only when the title contains 评论, which happens only when
                                // need_comment was true; one fixed sample image is added, sized
                                // like the thumbnails.
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MathUtils.convertDpToPixel(90, MyApplication.getContext()), MathUtils.convertDpToPixel(160, MyApplication.getContext()));
                                params.setMargins(MathUtils.convertDpToPixel(0, MyApplication.getContext()),0,0,0);
                                ImageView imageView = new ImageView(MyApplication.getContext());
                                // Tapping the sample shows the overlay with the same sample URL
                                // the thumbnail loads below.
                                imageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        photo_view.setVisibility(View.VISIBLE);
                                        Glide
                                                .with(MyApplication.getContext())
                                                .load("https://samples.example/pinglunjietu.jpeg")
                                                .into(photo_view);
                                    }
                                });
                                imageView.setLayoutParams(params);
                                example_container.addView(imageView);
                                Glide
                                        .with(MyApplication.getContext())
                                        .load("https://samples.example/pinglunjietu.jpeg")
                                        .into(imageView);
                            }
                            //点赞示例图
                            if(title.indexOf("点赞")!=-1){
                                // Same pattern for 点赞, present only when need_like was true.
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MathUtils.convertDpToPixel(90, MyApplication.getContext()), MathUtils.convertDpToPixel(160, MyApplication.getContext()));
                                params.setMargins(MathUtils.convertDpToPixel(0, MyApplication.getContext()),0,0,0);
                                ImageView imageView = new ImageView(MyApplication.getContext());
                                imageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        photo_view.setVisibility(View.VISIBLE);
                                        Glide
                                                .with(MyApplication.getContext())
                                                .load("https://samples.example/dianzanjietu.jpeg")
                                                .into(photo_view);
                                    }
                                });
                                imageView.setLayoutParams(params);
                                example_container.addView(imageView);
                                Glide
                                        .with(MyApplication.getContext())
                                        .load("https://samples.example/dianzanjietu.jpeg")
                                        .into(imageView);
                            }
                            //转发示例图
                            if(title.indexOf("转发")!=-1){
                                // Same pattern for 转发, present only when need_trans was true.
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MathUtils.convertDpToPixel(90, MyApplication.getContext()), MathUtils.convertDpToPixel(160, MyApplication.getContext()));
                                params.setMargins(MathUtils.convertDpToPixel(0, MyApplication.getContext()),0,0,0);
                                ImageView imageView = new ImageView(MyApplication.getContext());
                                imageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        photo_view.setVisibility(View.VISIBLE);
                                        Glide
                                                .with(MyApplication.getContext())
                                                .load("https://samples.example/zhuanfajietu.jpeg")
                                                .into(photo_view);
                                    }
                                });
                                imageView.setLayoutParams(params);
                                example_container.addView(imageView);
                                Glide
                                        .with(MyApplication.getContext())
                                        .load("https://samples.example/zhuanfajietu.jpeg")
                                        .into(imageView);
                            }
                            //关注示例图
                            if(title.indexOf("关注")!=-1){
                                // Same pattern for 关注, present only when need_focus was true.
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MathUtils.convertDpToPixel(90, MyApplication.getContext()), MathUtils.convertDpToPixel(160, MyApplication.getContext()));
                                params.setMargins(MathUtils.convertDpToPixel(0, MyApplication.getContext()),0,0,0);
                                ImageView imageView = new ImageView(MyApplication.getContext());
                                imageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        photo_view.setVisibility(View.VISIBLE);
                                        Glide
                                                .with(MyApplication.getContext())
                                                .load("https://samples.example/guanzhujietu.jpeg")
                                                .into(photo_view);
                                    }
                                });
                                imageView.setLayoutParams(params);
                                example_container.addView(imageView);
                                Glide
                                        .with(MyApplication.getContext())
                                        .load("https://samples.example/guanzhujietu.jpeg")
                                        .into(imageView);
                            }
                        }else{
                            // Any code other than 200 leaves the views untouched and shows the
                            // server's msg.
                            ToastUtil.show(MyApplication.getContext(),jsonObject.getString("msg"));
                        }
                    }
                    @Override
                    public void onError(ANError anError) {
                        // A failed request shows the networking library's error message and fills
                        // nothing.
                        ToastUtil.show(MyApplication.getContext(),anError.getMessage());
                    }
                });
    }
}
