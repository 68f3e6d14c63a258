/*
 * Admin screen for editing one text document. It opens with the "content" extra in an editor. On
 * save it posts the edited text and the "id" extra to the doc-save endpoint with the admin bearer
 * token. A reply whose code is 200 closes the screen. Any other code, or a network error, shows a
 * toast with the server's msg or the error message and leaves the editor open.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import www.yijiayouyun.com.yjyybgproject2.Base.BaseActivity;
import www.yijiayouyun.com.yjyybgproject2.Base.MyApplication;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.StringUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.ToastUtil;

//管理员编辑文案
public class AdminDocActivity extends BaseActivity {
    private EditText ed_content;
    private TextView save_btn;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Set before super.onCreate so BaseActivity finds the nav title view in this layout.
        setContentView(R.layout.activity_admin_doc);
        super.onCreate(savedInstanceState);
        tv_nav_title.setText("编辑文案");
        ed_content = findViewById(R.id.ed_content);
        ed_content.setText(getIntent().getStringExtra("content"));
        save_btn = findViewById(R.id.save_btn);
        save_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // save throws JSONException only while building the request body; it is logged
                // here and nothing is sent.
                try {
                    save();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //保存
    public void save() throws JSONException {
        String content = ed_content.getText().toString();
        // Empty text is rejected locally with a toast, so no request goes out.
        if (TextUtils.isEmpty(content)) {
            ToastUtil.show(MyApplication.getContext(), "请输入内容");
            return;
        }
        JSONObject jsonObject = new JSONObject();
        // The id arrives as a string extra and is sent as a JSON number, so "12" goes out as 12.
        jsonObject.put("id", Integer.parseInt(getIntent().getStringExtra("id")));
        jsonObject.put("content", content);
        AndroidNetworking.post("https://admin.api.example/v1/doc/save")
                .addJSONObjectBody(jsonObject)
                .addHeaders("Authorization", StringUtils.getAdminToken(true))
                .setTag("doc_save")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The org.json reply is parsed again with fastjson so getIntValue can be
                        // used; it yields 0 when "code" is missing, so a reply without a code
                        // takes the failure branch.
                        com.alibaba.fastjson.JSONObject jsonObject = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
                        if (jsonObject.getIntValue("code") == 200) {
                            ToastUtil.show(MyApplication.getContext(), "保存成功");
                            finish();
                        } else {
                            ToastUtil.show(MyApplication.getContext(), jsonObject.getString("msg"));
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        ToastUtil.show(MyApplication.getContext(), error.getMessage());
                    }
                });
    }
}
