/*
 * Shows the signed-in user's name and avatar along with account actions. onResume calls reqData
 * every time the fragment becomes visible; reqData fetches user info and fills the name and
 * avatar, preferring values stored through SPUtil over the server's. onCreateView wires two rows
 * that open fixed pages in WebActivity through a load_url extra. It also wires a logout row that,
 * after confirmation, finishes the host activity, clears all SPUtil data and opens LoginActivity.
 */
package www.yijiayouyun.com.yjyybgproject2.Fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONObject;

import www.yijiayouyun.com.yjyybgproject2.Activity.LoginActivity;
import www.yijiayouyun.com.yjyybgproject2.Activity.WebActivity;
import www.yijiayouyun.com.yjyybgproject2.Base.MyApplication;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.SPUtil;
import www.yijiayouyun.com.yjyybgproject2.utils.StringUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.ToastUtil;

public class ToolMineFragment extends Fragment {
    private TextView tv_user_name;
    private SimpleDraweeView iv_user_head_pic;
    private RelativeLayout user_protocol_btn;
    private RelativeLayout private_protocol_btn;
    private RelativeLayout logout_btn;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the root view's layout_* attributes are not applied, and the
        // fragment manager attaches the returned view itself.
        View view=inflater.inflate(R.layout.fragment_tool_mine,null,false);
        tv_user_name=view.findViewById(R.id.user_name);
        iv_user_head_pic=view.findViewById(R.id.user_head_pic);
        user_protocol_btn=view.findViewById(R.id.tici_user_protocol_btn);
        private_protocol_btn=view.findViewById(R.id.tici_private_protocol_btn);
        logout_btn=view.findViewById(R.id.logout_btn);
        logout_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirmation dialog runs the logout steps only from its positive button; the
                // negative button only closes it.
                new AlertDialog.Builder(getActivity())
                        .setTitle("注销")
                        .setMessage("确定要注销该账号吗?")
                        .setIcon(R.mipmap.ic_launcher)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override

                            public void onClick(DialogInterface dialog, int which) {
                                // finish only schedules the activity's destruction, so
                                // getActivity() is still usable for the next two calls, and
                                // LoginActivity starts on top of it.
                                getActivity().finish();
                                // Clears every stored preference, including the user_name and
                                // head_img_url that reqData prefers. The next session therefore
                                // shows the server values until they are stored again.
                                SPUtil.removeAll(getActivity());
                                startActivity(new Intent(getActivity(), LoginActivity.class));
                            }})
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override

                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .create().show();
            }
        });
        user_protocol_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // WebActivity receives the page to show through the load_url extra; the
                // private-policy row below differs only in the URL fragment.
                Intent i=new Intent(getActivity(),WebActivity.class);
                i.putExtra("load_url","https://web.app.example/#tici_server_protocol");
                startActivity(i);
            }
        });
        private_protocol_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i=new Intent(getActivity(),WebActivity.class);
                i.putExtra("load_url","https://web.app.example/#tici_private_protocol");
                startActivity(i);
            }
        });
        return  view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches again on every resume, so values saved to SPUtil while the fragment was hidden
        // show up when the user returns.
        reqData();
    }

    /**
     * Posts an empty JSON body with the Authorization header and reads data.user when the code is
     * 200. Any other code is silently ignored, while network errors show their message in a toast.
     */
    public void reqData(){
        JSONObject badgeJson = new JSONObject();

        AndroidNetworking.post("https://user.api.example/v1/user/info")
                .addHeaders("Authorization",StringUtils.getToken(true))
                .addJSONObjectBody(badgeJson)
                .setTag("userinfo")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("tici_debug",response.toString());
                        // Re-parses the org.json response into fastjson so the nested data.user
                        // object and the getters with defaults can be used.
                        com.alibaba.fastjson.JSONObject result= (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
                        int code=result.getIntValue("code");
                        if (code==200){
                            com.alibaba.fastjson.JSONObject data=result.getJSONObject("data").getJSONObject("user");

                            // locally stored name and avatar take precedence over the server values
                            String name=SPUtil.getString("user_name","",MyApplication.getContext());
                            // Name priority: a stored user_name wins. Otherwise wx_nick_name is
                            // used if it is non-empty, and username if it is not. For example,
                            // with stored "" and wx_nick_name "" the username is shown; with
                            // stored "" and wx_nick_name "Lee", "Lee" is shown.
                            if (TextUtils.isEmpty(name)){
                                if (TextUtils.isEmpty(data.getString("wx_nick_name"))){
                                    tv_user_name.setText(data.getString("username"));
                                }else
                                    tv_user_name.setText(data.getString("wx_nick_name"));
                            }else
                                tv_user_name.setText(name);

                            String head_img_url=SPUtil.getString("head_img_url","",MyApplication.getContext());
                            // Avatar priority: the stored URL comes first, then the server's
                            // head_img_url if it is non-empty. When both are empty the image is
                            // not touched, so the view keeps whatever it showed before.
                            if (TextUtils.isEmpty(head_img_url)){
                                if (!TextUtils.isEmpty(data.getString("head_img_url"))){
                                    iv_user_head_pic.setImageURI(Uri.parse(data.getString("head_img_url")));
                                }
                            }else {
                                iv_user_head_pic.setImageURI(Uri.parse(head_img_url));
                                String user_id=SPUtil.getString("user_id","",MyApplication.getContext());


                            }
                        }
                    }
                    @Override
                    public void onError(ANError anError) {
                        ToastUtil.show(MyApplication.getContext(),anError.getMessage());
                    }
                });
    }
}
