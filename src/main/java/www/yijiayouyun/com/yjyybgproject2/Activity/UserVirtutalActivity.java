/*
 * Lets the user edit profile display values (name, id, cash, three reward figures and an avatar
 * URL) that are stored locally through SPUtil rather than sent to the server. renderPage copies
 * the stored values into the fields, the save button writes the fields back, and the reset button
 * removes every key and re-renders. Two requests only fill fields: reqData fetches a random name
 * and avatar, and reqUserInfo fetches the signed-in account's nickname, avatar and code. Fetched
 * values are kept only once save is pressed.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONObject;

import www.yijiayouyun.com.yjyybgproject2.Base.BaseActivity;
import www.yijiayouyun.com.yjyybgproject2.Base.MyApplication;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.SPUtil;
import www.yijiayouyun.com.yjyybgproject2.utils.StringUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.ToastUtil;

public class UserVirtutalActivity extends BaseActivity {


    private SimpleDraweeView user_head_pic;
    private EditText user_name;
    private EditText user_id;
    private EditText user_cash;
    private EditText user_today_reward;
    private EditText user_son_reward;
    private EditText user_total_reward;
    private TextView change_user_btn;
    private TextView save_btn;
    private TextView reset_btn;
    /**
     * Holds the avatar URL currently on screen, because the image view cannot be read back as
     * text; renderPage, reqData and reqUserInfo update it and the save button stores it.
     */
    private String m_head_img_url;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_user_virtual);
        super.onCreate(savedInstanceState);
        tv_nav_title.setText("个人中心设置");

        user_head_pic=findViewById(R.id.user_head_pic);
        user_name=findViewById(R.id.user_name);
        user_id=findViewById(R.id.user_id);
        user_cash=findViewById(R.id.user_cash);
        user_today_reward=findViewById(R.id.user_today_reward);
        user_son_reward=findViewById(R.id.user_son_reward);
        user_total_reward=findViewById(R.id.user_total_reward);
        change_user_btn=findViewById(R.id.change_user_btn);
        save_btn=findViewById(R.id.save_btn);
        reset_btn=findViewById(R.id.reset_btn);

        change_user_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press fetches another random name and avatar and leaves the other fields as
                // they are.
                reqData();
            }
        });

        save_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The texts are stored as typed with no validation, so a blank field is saved as
                // an empty string.
                SPUtil.putString("user_name",user_name.getText().toString(),MyApplication.getContext());
                SPUtil.putString("user_id",user_id.getText().toString(),MyApplication.getContext());
                SPUtil.putString("user_cash",user_cash.getText().toString(),MyApplication.getContext());
                SPUtil.putString("user_today_reward",user_today_reward.getText().toString(),MyApplication.getContext());
                SPUtil.putString("user_son_reward",user_son_reward.getText().toString(),MyApplication.getContext());
                SPUtil.putString("user_total_reward",user_total_reward.getText().toString(),MyApplication.getContext());
                // This may be an avatar from an unsaved fetch, which becomes the stored avatar
                // only at this point.
                SPUtil.putString("head_img_url",m_head_img_url,MyApplication.getContext());
                ToastUtil.show(MyApplication.getContext(),"保存成功");
            }
        });

        reset_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After all seven keys are removed, renderPage reads the empty default for each
                // one and clears the fields.
                SPUtil.remove("user_name",MyApplication.getContext());
                SPUtil.remove("user_id",MyApplication.getContext());
                SPUtil.remove("user_cash",MyApplication.getContext());
                SPUtil.remove("user_today_reward",MyApplication.getContext());
                SPUtil.remove("user_son_reward",MyApplication.getContext());
                SPUtil.remove("user_total_reward",MyApplication.getContext());
                SPUtil.remove("head_img_url",MyApplication.getContext());
                renderPage();
            }
        });

        // Stored values are shown before any request starts, so a saved profile appears at once.
        renderPage();

        // An empty stored name, whether never saved or saved blank, triggers a fetch of the real
        // account data as the starting values.
        if(TextUtils.isEmpty( SPUtil.getString("user_name","",MyApplication.getContext()))){
            reqUserInfo();
        }

    }

    //初始化设定值
    public  void renderPage(){

        String user_name_s = SPUtil.getString("user_name","",MyApplication.getContext());
        user_name.setText(user_name_s);

        String user_id_s =  SPUtil.getString("user_id","",MyApplication.getContext());
        user_id.setText(user_id_s);

        String user_cash_s =  SPUtil.getString("user_cash","",MyApplication.getContext());
        user_cash.setText(user_cash_s);

        String user_today_reward_s =  SPUtil.getString("user_today_reward","",MyApplication.getContext());
        user_today_reward.setText(user_today_reward_s);

        String user_son_reward_s =  SPUtil.getString("user_son_reward","",MyApplication.getContext());
        user_son_reward.setText(user_son_reward_s);

        String user_total_reward_s =  SPUtil.getString("user_total_reward","",MyApplication.getContext());
        user_total_reward.setText(user_total_reward_s);

        String head_img_url =  SPUtil.getString("head_img_url","",MyApplication.getContext());
        user_head_pic.setImageURI(Uri.parse(head_img_url));
        // Keeping the loaded URL here means a later save writes back the same avatar unless a
        // fetch replaces it.
        m_head_img_url=head_img_url;

    }

    //请求随机一条信息
    public void reqData(){
        JSONObject jsonObject=new JSONObject();

        // The random-user request sends an empty JSON body and no Authorization header.
        AndroidNetworking.post("https://accounts.service.example/v1/user/random/get")
                .addJSONObjectBody(jsonObject)
                .setTag("random")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("random",response.toString());
                        com.alibaba.fastjson.JSONObject jsonObject = (com.alibaba.fastjson.JSONObject)com.alibaba.fastjson.JSONObject.parse( response.toString());
                        int code = jsonObject.getIntValue("code");
                        // Only a body code of 200 changes the screen, and only the name and avatar
                        // are replaced.
                        if(code==200){
                            com.alibaba.fastjson.JSONObject data = jsonObject.getJSONObject("data");
                            String head_img_url = data.getString("head_img_url");
                            String name = data.getString("name");
                            user_name.setText(name);
                            user_head_pic.setImageURI(Uri.parse(head_img_url));
                            m_head_img_url=head_img_url;
                        }
                    }
                    @Override
                    public void onError(ANError error) {

                    }
                });

    }

    //请求用户信息
    public void reqUserInfo(){
        JSONObject jsonObject=new JSONObject();
        // The account request carries the Authorization token and runs on create only when no name
        // is stored.
        AndroidNetworking.post("https://user.service.example/v1/user/info")
                .addHeaders("Authorization", StringUtils.getToken(true))
                .addJSONObjectBody(jsonObject)
                .setTag("userinfo")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("userinfo_response",response.toString());
                        com.alibaba.fastjson.JSONObject jsonObject = (com.alibaba.fastjson.JSONObject)com.alibaba.fastjson.JSONObject.parse( response.toString());
                        int code = jsonObject.getIntValue("code");
                        if(code==200){
                            // The user object sits under data.user; its wx_nick_name fills the
                            // name field and its code value fills the id field.
                            com.alibaba.fastjson.JSONObject data = jsonObject.getJSONObject("data").getJSONObject("user");
                            user_name.setText(data.getString("wx_nick_name"));
                            user_head_pic.setImageURI((Uri.parse(data.getString("head_img_url"))));
                            m_head_img_url=data.getString("head_img_url");
                            user_id.setText(data.getString("code"));
                        }

                    }
                    @Override
                    public void onError(ANError anError) {

                    }
                });
    }}
