/*
 * Shows an application page whose button text and pictures are chosen by a numeric "type" query
 * parameter on the launching Intent's data URI. It then posts the applicant's name, mobile number
 * and that type to the ad-apply endpoint. onCreate binds the views and reads the URI. Only when
 * the parameter is present and all digits does it fill the page and wire the submit layout to
 * requestData with the parsed type. requestData checks the two text fields and sends a JSON body
 * with the token header. A success code closes the activity, and any other outcome is shown as a
 * toast.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.bumptech.glide.Glide;

import org.json.JSONException;
import org.json.JSONObject;

import www.yijiayouyun.com.yjyybgproject2.Base.BaseActivity;
import www.yijiayouyun.com.yjyybgproject2.Base.MyApplication;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.StringUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.ToastUtil;

public class ApplyAdActivity extends BaseActivity {
    /**
     * Ten picture slots. Types 2 and 4 make all of them visible and load a separate remote image
     * into each one, while type 3 only loads into img_1.
     */
    private ImageView img_1,
            img_2,
            img_3,
            img_4,
            img_5,
                    img_6,
            img_7,
            img_8,
            img_9,
                    img_10;
    /**
     * Only its text is changed, per type. The click listener goes on apply_agent_btn, not on this
     * view.
     */
    private TextView tv_apply_btn;

    private EditText ed_apply_name;
    private EditText ed_apply_mobile;
    /**
     * Clickable submit area. It gets a listener only when a valid type parameter was found.
     */
    private LinearLayout apply_agent_btn;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The content view is set first so every findViewById below resolves against
        // activity_apply_ad.
        setContentView(R.layout.activity_apply_ad);
        super.onCreate(savedInstanceState);
        img_1 = findViewById(R.id.image_1);
        img_2 = findViewById(R.id.image_2);
        img_3 = findViewById(R.id.image_3);
        img_4 = findViewById(R.id.image_4);
        img_5 = findViewById(R.id.image_5);

        img_6 = findViewById(R.id.image_6);
        img_7 = findViewById(R.id.image_7);
        img_8 = findViewById(R.id.image_8);
        img_9 = findViewById(R.id.image_9);

        img_10 = findViewById(R.id.image_10);

        tv_apply_btn = findViewById(R.id.tv_apply_btn);
        apply_agent_btn = findViewById(R.id.apply_agent_btn);
        ed_apply_name = findViewById(R.id.ed_apply_name);
        ed_apply_mobile = findViewById(R.id.ed_apply_mobile);
        // A null URI, for example when the activity is started by an Intent with no data, leaves
        // the page as the layout defines it and the submit area without a listener, so nothing can
        // be sent.
        Uri data = getIntent().getData();
        if (data != null) {
            String paramType = data.getQueryParameter("type");
            // isDigitsOnly rejects signs and spaces. "2" passes, but "-2" or " 2" skip all setup,
            // including the click listener.
            if(! TextUtils.isEmpty(paramType) && TextUtils.isDigitsOnly(paramType)){
                int type = Integer.parseInt(paramType);
                // Types 2 and 4 take the same steps: set the label, show all ten slots, load ten
                // images. They differ only in the label text and the image set.
                if(type == 2){ //合伙人
                    tv_apply_btn.setText("申请合伙人");
                    img_1.setVisibility(View.VISIBLE);
                    img_2.setVisibility(View.VISIBLE);
                    img_3.setVisibility(View.VISIBLE);
                    img_4.setVisibility(View.VISIBLE);
                    img_5.setVisibility(View.VISIBLE);
                    img_6.setVisibility(View.VISIBLE);
                    img_7.setVisibility(View.VISIBLE);
                    img_8.setVisibility(View.VISIBLE);
                    img_9.setVisibility(View.VISIBLE);
                    img_10.setVisibility(View.VISIBLE);
                    // Images load through the application context, so these Glide requests follow
                    // the application's lifecycle rather than this activity's.
                    Glide.with(MyApplication.getContext())
                            .load("https://media.example/6969_01.jpg")
                            .into(img_1);
                    Glide.with(MyApplication.getContext())
                            .load("https://media.example/6969_02.jpg")
                            .into(img_2);
                    Glide.with(MyApplication.getContext())
                            .load("https://media.example/6969_03.jpg")
                            .into(img_3);
                    Glide.with(MyApplication.getContext())
                            .load("https://media.example/6969_04.jpg")
                            .into(img_4);
                    Glide.with(MyApplication.getContext())
                            .load("https://media.example/6969_05.jpg")
                            .into(img_5);
                    Glide.with(MyApplication.getContext())
                            .load("https://media.example/6969_06.jpg")
                            .into(img_6);
                    Glide.with(MyApplication.getContext())
                            .load("https://media.example/6969_07.jpg")
                            .into(img_7);
                    Glide.with(MyApplication.getContext())
                            .load("https://media.example/6969_08.jpg")
                            .into(img_8);
                    Glide.with(MyApplication.getContext())
                            .load("https://media.example/6969_09.jpg")
                            .into(img_9);
                    Glide.with(MyApplication.getContext())
                            .load("https://media.example/6969_10.jpg")
                            .into(img_10);
                }else if(type == 3){ //加入
                    // Only the label and img_1 change here. The visibility of every slot is left
                    // as the layout declares it.
                    tv_apply_btn.setText("申请加入");
                    Glide.with(MyApplication.getContext())
                            .load("https://media.example/splash8_no_btn.jpeg")
                            .into(img_1);
                }else if (type == 4){ //报名
                    tv_apply_btn.setText("立即报名");
                    img_1.setVisibility(View.VISIBLE);
                    img_2.setVisibility(View.VISIBLE);
                    img_3.setVisibility(View.VISIBLE);
                    img_4.setVisibility(View.VISIBLE);
                    img_5.setVisibility(View.VISIBLE);
                    img_6.setVisibility(View.VISIBLE);
                    img_7.setVisibility(View.VISIBLE);
                    img_8.setVisibility(View.VISIBLE);
                    img_9.setVisibility(View.VISIBLE);
                    img_10.setVisibility(View.VISIBLE);
                    Glide.with(MyApplication.getContext())
                            .load("https://static.example/static2/images/454514141_01.jpg")
                            .into(img_1);
                    Glide.with(MyApplication.getContext())
                            .load("https://static.example/static2/images/454514141_02.jpg")
                            .into(img_2);
                    Glide.with(MyApplication.getContext())
                            .load("https://static.example/static2/images/454514141_03.jpg")
                            .into(img_3);
                    Glide.with(MyApplication.getContext())
                            .load("https://static.example/static2/images/454514141_04.jpg")
                            .into(img_4);
                    Glide.with(MyApplication.getContext())
                            .load("https://static.example/static2/images/454514141_05.jpg")
                            .into(img_5);
                    Glide.with(MyApplication.getContext())
                            .load("https://static.example/static2/images/454514141_06.jpg")
                            .into(img_6);
                    Glide.with(MyApplication.getContext())
                            .load("https://static.example/static2/images/454514141_07.jpg")
                            .into(img_7);
                    Glide.with(MyApplication.getContext())
                            .load("https://static.example/static2/images/454514141_08.jpg")
                            .into(img_8);
                    Glide.with(MyApplication.getContext())
                            .load("https://static.example/static2/images/454514141_09.jpg")
                            .into(img_9);
                    Glide.with(MyApplication.getContext())
                            .load("https://static.example/static2/images/454514141_10.jpg")
                            .into(img_10);
                }

                // Registered for any digit-only type, including values other than 2, 3 and 4.
                // Those values keep the default label and pictures but still submit their number
                // as "type".
                apply_agent_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // type is captured from the enclosing block, so every tap sends the
                            // value parsed when the activity was created. A JSONException from
                            // building the body is only printed.
                            requestData(type);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

        }
    }

    /**
     * Validates the form, then posts asynchronously. Each early return after a toast means no
     * request goes out until both fields hold text. Name is checked first, so an empty form
     * reports only the missing name.
     */
    public void requestData(int type) throws JSONException {
        String name = ed_apply_name.getText().toString();
        String mobile = ed_apply_mobile.getText().toString();
        // TextUtils.isEmpty rejects only null or zero-length text, so a name made only of spaces
        // passes.
        if (TextUtils.isEmpty(name)){
            ToastUtil.show(MyApplication.getContext(),"请填写申请人姓名");
            return;
        }
        if (TextUtils.isEmpty(mobile)){
            ToastUtil.show(MyApplication.getContext(),"请填写申请人手机号");
            return;
        }
        // For name "A", mobile "123" and type 2, the body becomes
        // {"name":"A","mobile":"123","type":2}.
        JSONObject req = new JSONObject();

        req.put("name",name);
        req.put("mobile",mobile);
        req.put("type",type);
        // StringUtils.getToken(true) supplies the Authorization header. The tag identifies the
        // request within AndroidNetworking, for example for cancelling by tag.
        AndroidNetworking.post("https://api.example/v1/ad/apply")
                .addJSONObjectBody(req)
                .addHeaders("Authorization", StringUtils.getToken(true))
                .setTag("apply_area_agent")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        //解析response
                        Log.d("apply_area_agent",response.toString());
                        // The org.json response is re-parsed into a fastjson object to use its
                        // getters. getIntValue yields 0 when "code" is missing, which falls to the
                        // message branch.
                        com.alibaba.fastjson.JSONObject jsonObject=(com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
                        int code = jsonObject.getIntValue("code");
                        if(code == 200){
                            // finish() runs before the toast. The toast uses the application
                            // context, so it still appears after the activity closes.
                            finish();
                            ToastUtil.show(MyApplication.getContext(),"申请成功");
                        }else{
                            // The server's "msg" text is shown as is.
                            ToastUtil.show(MyApplication.getContext(),jsonObject.getString("msg"));
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // Network and HTTP failures surface as the ANError message. The form keeps
                        // its contents, so the user can tap again.
                        ToastUtil.show(MyApplication.getContext(),anError.getMessage());
                    }
                });
    }
}
