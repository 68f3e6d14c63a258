/*
 * Edits a script made of a title and a content text, then either saves it to the server or hands
 * it to FloatingService for overlay display. Starting values come from the launching Intent's name
 * and content extras, and an optional id extra tells an edit apart from a new script. Both actions
 * refuse to proceed while either field is empty. Saving posts JSON with an Authorization header
 * and closes the screen on a body code of 200. The overlay path first checks the static
 * FloatingService.isStarted flag and the draw-over-apps permission.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import www.yijiayouyun.com.yjyybgproject2.Base.BaseActivity;
import www.yijiayouyun.com.yjyybgproject2.Base.MyApplication;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.Service.FloatingService;
import www.yijiayouyun.com.yjyybgproject2.utils.StringUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.ToastUtil;

public class TiciActivity extends BaseActivity {

    private EditText title_input;
    private EditText content_input;
    private LinearLayout save_btn;
    private LinearLayout start_service_btn;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_tici);
        super.onCreate(savedInstanceState);
        tv_nav_title.setText("新建台本");
        title_input=findViewById(R.id.title_input);
        content_input=findViewById(R.id.content_input);
        Intent intent = getIntent();
        // When the extras are absent, as for a new script, getStringExtra gives null and the
        // fields start out blank.
        title_input.setText(intent.getStringExtra("name"));
        content_input.setText(intent.getStringExtra("content"));

        save_btn=findViewById(R.id.save_btn);

        save_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the JSONException from building the request body is caught here; it is
                // printed and the user sees no toast.
                try {
                    save();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        start_service_btn=findViewById(R.id.start_service_btn);
        start_service_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFloatingImageDisplayService();
            }
        });


    }

    //保存
    public void save() throws JSONException {
        String title = title_input.getText().toString();
        String content = content_input.getText().toString();

        // TextUtils.isEmpty rejects only null or zero-length text, so a title of just spaces
        // passes this check.
        if(TextUtils.isEmpty(title)){
            ToastUtil.show(MyApplication.getContext(),"请输入标题");
            return;
        }

        if(TextUtils.isEmpty(content)){
            ToastUtil.show(MyApplication.getContext(),"请输入内容");
            return;
        }

        JSONObject jsonObject=new JSONObject();

        //编辑   新建区别id
        String id = getIntent().getStringExtra("id");
        // The id arrives as a String extra and is sent as a JSON number, e.g. "12" becomes 12;
        // without it the server receives only name and content.
        if(id!=null){
            jsonObject.put("id",Integer.parseInt(id));
        }

        jsonObject.put("name",title);
        jsonObject.put("content",content);



        // The request runs asynchronously, so save returns at once and the outcome appears only
        // through the listener below.
        AndroidNetworking.post("https://user.service.example/v1/article/save")
                .addJSONObjectBody(jsonObject)
                .addHeaders("Authorization",  StringUtils.getToken(true))
                .setTag("tici_save")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("dev_user",response.toString());
                        // The body is re-parsed with fastjson to read code and msg; getIntValue
                        // yields 0 when code is missing, which lands in the failure branch and
                        // shows msg.
                        com.alibaba.fastjson.JSONObject jsonObject = (com.alibaba.fastjson.JSONObject)com.alibaba.fastjson.JSONObject.parse( response.toString());
                        int code = jsonObject.getIntValue("code");
                        String msg = jsonObject.getString("msg");
                        if(code==200){
                            //保存成功
                            ToastUtil.show(MyApplication.getContext(),"保存成功");
                            // Closing the screen only after a 200 code keeps the user's text on
                            // screen whenever the save fails.
                            finish();
                        }else{
                            ToastUtil.show(MyApplication.getContext(),msg);
                        }
                    }
                    @Override
                    public void onError(ANError error) {
                        // Transport and HTTP errors end here and show the library's error message;
                        // the activity stays open.
                        ToastUtil.show(MyApplication.getContext(),error.getMessage());
                    }
                });


    }

    public void startFloatingImageDisplayService() {
        // While the service is already running, this returns silently, so the edited text is not
        // passed to the running overlay.
        if (FloatingService.isStarted) {
            return;
        }
        // Settings.canDrawOverlays gates the overlay; without the permission the system settings
        // page for this package opens with request code 1 and nothing is started on this press.
        if (!Settings.canDrawOverlays(this)) {
            ToastUtil.show(MyApplication.getContext(),"当前无权限，请授权");
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 1);
        } else {

            // The same emptiness checks as in save are repeated so the service never receives a
            // blank title or content.
            String title = title_input.getText().toString();
            String content = content_input.getText().toString();

            if(TextUtils.isEmpty(title)){
                ToastUtil.show(MyApplication.getContext(),"请输入标题");
                return;
            }

            if(TextUtils.isEmpty(content)){
                ToastUtil.show(MyApplication.getContext(),"请输入内容");
                return;
            }

            // Title and content travel to FloatingService as the name and content extras of the
            // start Intent.
            Intent start = new Intent(this, FloatingService.class);
            start.putExtra("name",title);
            start.putExtra("content",content);
            startService(start);
        }
    }



}
