/*
 * Shows a fixed four-picture page and posts the applicant's name and mobile number to the
 * operator-apply endpoint. onCreate binds the views, loads the pictures and wires the submit
 * layout to requestData. requestData checks both fields and sends them with the token header. It
 * closes the activity on a success code, or toasts the server's message otherwise. No launch
 * parameter is read and no type is sent.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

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

public class ApplyAreaAgentActivity extends BaseActivity {
    /**
     * Four fixed slots, each filled in onCreate with its own remote image.
     */
    private ImageView img_1,
            img_2,
            img_3,
            img_4;

    private EditText ed_apply_name;
    private EditText ed_apply_mobile;

    private LinearLayout apply_agent_btn;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_apply_area_agent);
        // The layout is set before this call so the findViewById lookups below resolve against
        // activity_apply_area_agent.
        super.onCreate(savedInstanceState);
        img_1 = findViewById(R.id.image_1);
        img_2 = findViewById(R.id.image_2);
        img_3 = findViewById(R.id.image_3);
        img_4 = findViewById(R.id.image_4);
        apply_agent_btn = findViewById(R.id.apply_agent_btn);
        ed_apply_name = findViewById(R.id.ed_apply_name);
        ed_apply_mobile = findViewById(R.id.ed_apply_mobile);
        // Loaded every time through the application context. The "?v1" suffix is part of each URL
        // Glide receives, so it is part of the cache key.
        Glide.with(MyApplication.getContext())
                .load("https://static.example/static/images/rjdm_hehuoren_1.png?v1")
                .into(img_1);
        Glide.with(MyApplication.getContext())
                .load("https://static.example/static/images/rjdm_hehuoren_2.png?v1")
                .into(img_2);
        Glide.with(MyApplication.getContext())
                .load("https://static.example/static/images/rjdm_hehuoren_3.png?v1")
                .into(img_3);
        Glide.with(MyApplication.getContext())
                .load("https://static.example/static/images/rjdm_hehuoren_4.png?v1")
                .into(img_4);

        // Always registered, unlike ApplyAdActivity, because no launch data is needed. A
        // JSONException from building the body is only printed.
        apply_agent_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    requestData();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns after a toast if either field is empty. Name is checked first, so an empty form
     * reports only the missing name. Text made only of spaces passes both checks.
     */
    public void requestData() throws JSONException {
        String name = ed_apply_name.getText().toString();
        String mobile = ed_apply_mobile.getText().toString();
        if (TextUtils.isEmpty(name)){
            ToastUtil.show(MyApplication.getContext(),"请填写申请人姓名");
            return;
        }
        if (TextUtils.isEmpty(mobile)){
            ToastUtil.show(MyApplication.getContext(),"请填写申请人手机号");
            return;
        }
        // For name "A" and mobile "123", the body is {"name":"A","mobile":"123"}.
        JSONObject req = new JSONObject();

        req.put("name",name);
        req.put("mobile",mobile);
        // Uses the same Authorization header as the other apply requests. The tag
        // "apply_area_agent" is also used by ApplyAdActivity's request.
        AndroidNetworking.post("https://api.example/v1/operator/apply")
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
                        // Re-parsed with fastjson. A missing "code" reads as 0 and leads to the
                        // message toast.
                        com.alibaba.fastjson.JSONObject jsonObject=(com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
                        int code = jsonObject.getIntValue("code");
                        if(code == 200){
                            // The activity closes before the toast. The application context keeps
                            // the toast visible afterwards.
                            finish();
                            ToastUtil.show(MyApplication.getContext(),"申请成功");
                        }else{
                            ToastUtil.show(MyApplication.getContext(),jsonObject.getString("msg"));
                        }
                    }

                    // On failure the form keeps its contents and nothing is shown to the user.
                    @Override
                    public void onError(ANError anError) {

                    }
                });
    }
}
