/*
 * Admin form that sets five numbers for one user, identified by the user_id extra (0 if the extra
 * is absent), and posts them with the admin bearer token. save first requires every field to be
 * non-empty. It then sends points as an integer and the four money fields converted from yuan to
 * fen by fen. A reply with code 200 shows a success toast and closes the screen; other codes show
 * the server's msg.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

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

// 虚拟设置：管理员给某个用户设定 bigban 虚拟数据（金额单位：分）
public class VirtutalSpeedActivity extends BaseActivity {

    private EditText ed_points;
    private EditText ed_cash;
    private EditText ed_today_reward;
    private EditText ed_today_reward_from_son;
    private EditText ed_total_reward;

    /**
     * Read once in onCreate and sent unchanged with every save.
     */
    private int user_id;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_virtual_speed);
        super.onCreate(savedInstanceState);
        tv_nav_title.setText("虚拟设置");
        user_id = getIntent().getIntExtra("user_id", 0);

        ed_points = findViewById(R.id.ed_points);
        ed_cash = findViewById(R.id.ed_cash);
        ed_today_reward = findViewById(R.id.ed_today_reward);
        ed_today_reward_from_son = findViewById(R.id.ed_today_reward_from_son);
        ed_total_reward = findViewById(R.id.ed_total_reward);

        findViewById(R.id.save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    save();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void save() throws JSONException {
        // The fields are checked in this order and the check stops at the first empty one, so a
        // single toast covers any gap.
        EditText[] fields = {ed_points, ed_cash, ed_today_reward, ed_today_reward_from_son, ed_total_reward};
        for (EditText field : fields) {
            if (TextUtils.isEmpty(field.getText().toString())) {
                ToastUtil.show(MyApplication.getContext(), "请输入完整");
                return;
            }
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("user_id", user_id);
        // points is parsed as a whole number, while the other four values go through fen and may
        // hold decimals.
        jsonObject.put("points", Integer.parseInt(ed_points.getText().toString()));
        jsonObject.put("cash", fen(ed_cash));
        jsonObject.put("today_reward", fen(ed_today_reward));
        jsonObject.put("today_reward_from_son", fen(ed_today_reward_from_son));
        jsonObject.put("total_reward", fen(ed_total_reward));
        AndroidNetworking.post("https://admin.api.example/v1/user/bigban/save")
                .addHeaders("Authorization", StringUtils.getAdminToken(true))
                .addJSONObjectBody(jsonObject)
                .setTag("bigban_save")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Logs the raw reply under the same tag used for the request.
                        Log.d("bigban_save", response.toString());
                        // fastjson's getIntValue gives 0 for a missing code, so such a reply is
                        // treated as a failure and shows msg.
                        com.alibaba.fastjson.JSONObject jsonObject1 = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
                        if (jsonObject1.getIntValue("code") == 200) {
                            ToastUtil.show(MyApplication.getContext(), "设置成功");
                            finish();
                        } else {
                            ToastUtil.show(MyApplication.getContext(), jsonObject1.getString("msg"));
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                    }
                });
    }

    // 元 -> 分
    private static long fen(EditText field) {
        // Multiplies yuan by 100 and rounds to the nearest whole fen, which absorbs double error:
        // 0.29 * 100 is 28.999999999999996 and rounds to 29, and 12.5 gives 1250.
        return Math.round(Double.parseDouble(field.getText().toString()) * 100);
    }
}
