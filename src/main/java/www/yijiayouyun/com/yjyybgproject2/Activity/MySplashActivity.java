/*
 * Runs the launch screen. Until the stored is_agree flag is set, a consent dialog must be accepted
 * before the SDK, the views, the updater and the ad request start; later launches run those steps
 * directly. init must precede reqAdData because the ad callbacks write into the views it binds.
 * reqAdData shows the fetched ad through show_net_ad, then starts a short countdown whose end
 * opens ToolMainActivity in a fresh task. The shared timer field is cancelled by the skip and
 * ad-click handlers before they open the main screen, and by onDestroy. go_scheme routes an ad
 * link to another installed app, an app-scheme intent or a browser chooser.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.bumptech.glide.Glide;
import com.xuexiang.xupdate.XUpdate;
import com.xuexiang.xupdate.entity.UpdateError;
import com.xuexiang.xupdate.listener.OnUpdateFailureListener;
import com.xuexiang.xupdate.utils.UpdateUtils;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import www.yijiayouyun.com.yjyybgproject2.Base.BaseActivity;
import www.yijiayouyun.com.yjyybgproject2.Base.MyApplication;
import www.yijiayouyun.com.yjyybgproject2.Dialog.ProtocolDialog;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.OKHttpUpdateHttpService;
import www.yijiayouyun.com.yjyybgproject2.utils.SPUtil;
import www.yijiayouyun.com.yjyybgproject2.utils.StringUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.ToastUtil;
import www.yijiayouyun.com.yjyybgproject2.utils.WXUtils;

public class MySplashActivity extends BaseActivity {


    private String posId = "YOUR_POS_ID";

    private ImageView iv_splash;
    private LinearLayout jump_btn;
    private ViewGroup splashContainer;
    /**
     * Null until startCountTimer runs, which is why most handlers check it before cancelling.
     */
    private CountDownTimer timer;
    private TextView tv_time;
    private ImageView iv_gif;
    private ImageView go_splash_edit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_my_splash);
        super.onCreate(savedInstanceState);
        // With no saved value the default "0" is returned, so first launch takes the consent
        // branch.
        if (SPUtil.getString("is_agree", "0", this) == "0") {
            ProtocolDialog.getInstace()
                    .message("")
                    .sure("同意")
                    .cancle("拒绝")
                    .setOnTipItemClickListener(new ProtocolDialog.OnTipItemClickListener() {
                        @Override
                        public void cancleClick() {
                            // Refusing asks for confirmation. Confirm dismisses the consent dialog
                            // and finishAffinity closes this task's activities; the neutral button
                            // just closes the prompt and leaves consent pending.
                            AlertDialog.Builder builder = new AlertDialog.Builder(MySplashActivity.this);
                            builder.setMessage("如不同意将无法继续使用抖米");
                            builder.setPositiveButton("确定", new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ProtocolDialog.getInstace().dismiss();
                                    finishAffinity();
                                }
                            });
                            builder.setNeutralButton("取消", null);
                            builder.create().show();
                        }

                        @Override
                        public void sureClick() {
                            // The flag is saved only after agreement. A launch that ends before
                            // agreement shows the consent dialog again next time.
                            MyApplication.initSDK();
                            init();
                            initUpdate();
                            SPUtil.putString("is_agree", "1", MySplashActivity.this);
                            try {
                                reqAdData();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void userClick() {
                            // Both protocol links open WebActivity with the page address in the
                            // load_url extra. The consent dialog stays open underneath.
                            Intent intent = new Intent(MySplashActivity.this, WebActivity.class);
                            intent.putExtra("load_url","https://web.service.example/#tici_server_protocol");
                            startActivity(intent);
                        }

                        @Override
                        public void termsClick() {
                            Intent intent = new Intent(MySplashActivity.this, WebActivity.class);
                            intent.putExtra("load_url","https://web.service.example/#tici_private_protocol");
                            startActivity(intent);
                        }
                    }).create(this);
        } else {
            init();
            initUpdate();
            try {
                reqAdData();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Binds the splash views. Both skip handlers cancel the countdown first, so its end can't
     * launch the main screen a second time.
     */
    public void init() {
        iv_gif = (ImageView)findViewById(R.id.iv_gif);
        go_splash_edit = (ImageView)findViewById(R.id.go_splash_edit);
        go_splash_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the main screen and then the splash editor on top, so back from the editor
                // lands on main. No clear-task flag is used here, unlike the skip button below.
                if (timer != null) {
                    timer.cancel();
                }
                Intent intent = new Intent(MyApplication.getContext(), ToolMainActivity.class);
                startActivity(intent);
                Intent intent1 = new Intent(MyApplication.getContext(), SplashEditActivity.class);
                startActivity(intent1);
            }
        });
        tv_time = (TextView)findViewById(R.id.tv_time);

        iv_splash = (ImageView)findViewById(R.id.iv_splash);
        jump_btn = (LinearLayout)findViewById(R.id.jump_btn);
        jump_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timer!=null) {
                    timer.cancel();
                }
                Intent intent = new Intent(MyApplication.getContext(), ToolMainActivity.class);
                // Clearing the task removes the splash from the back stack, so back from main
                // leaves the app.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
    }

    public void reqAdData() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        // The reply's code must be 200 and data a non-empty array. Only the first element's
        // matter_config is used, and its scheme_path and file_path become the click link and image
        // path.
        AndroidNetworking.post("https://api.service.example/v1/task/innerad/get")
                .addJSONObjectBody(jsonObject)
                .addHeaders("Authorization",StringUtils.getToken(true))
                .setTag("push_task_log_list")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("splash_debug",response.toString());
                        com.alibaba.fastjson.JSONObject json_res = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
                        if (json_res.getIntValue("code") == 200) {
                            if (json_res.get("data") != null) {
                                JSONArray data = json_res.getJSONArray("data");
                                if (data.size() > 0) {
                                    com.alibaba.fastjson.JSONObject json_data = data.getJSONObject(0).getJSONObject("matter_config");
                                    show_net_ad(json_data.getString("scheme_path"), json_data.getString("file_path"));
                                }
                            }
                        }
                        // Any reply, including a non-200 one or an empty list, gets a one-second
                        // countdown. A network failure gets two seconds, so the user is never left
                        // on the splash.
                        startCountTimer(1);
                    }

                    @Override
                    public void onError(ANError anError) {
                        startCountTimer(2);
                    }
                });
    }

    /**
     * resolveActivity checks that some app can view the URL before showing the chooser. If none
     * can, only a toast is shown.
     */
    public static void openBrowser(Context context, String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(url);
        intent.setData(uri);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(Intent.createChooser(intent, "请选择浏览器"));
        } else {
            Toast.makeText(context.getApplicationContext(), "请下载浏览器", Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * rand.nextInt(15) picks 0 to 14. The image URL ends in "splash" plus that index plus ".jpeg",
     * e.g. index 3 loads "splash3.jpeg". On click, index 7 opens ApplyAdActivity with type=2,
     * index 8 with type=3, and every other index opens SplashEditActivity.
     */
    private void show_local_ad() {
        Random rand = new Random();
        int index = rand.nextInt(15);
        iv_gif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timer != null) {
                    timer.cancel();
                }
                Intent intent = new Intent(MyApplication.getContext(), ToolMainActivity.class);
                startActivity(intent);
                if (index == 7) {
                    Intent intent1 = new Intent(MyApplication.getContext(), ApplyAdActivity.class);
                    intent1.setData(Uri.parse("rjdm://apply?type=2"));
                    startActivity(intent1);
                } else if (index == 8) {
                    Intent intent1 = new Intent(MyApplication.getContext(), ApplyAdActivity.class);
                    intent1.setData(Uri.parse("rjdm://apply?type=3"));
                    startActivity(intent1);
                } else {
                    Intent intent1 = new Intent(MyApplication.getContext(), SplashEditActivity.class);
                    startActivity(intent1);
                }
            }
        });
        Glide.with(MyApplication.getContext()).load("https://apk-YOUR_APP_ID.cos.ap-shanghai.myqcloud.com/splash"+index+".jpeg").into(iv_splash);
    }

    /**
     * src is appended straight after the host, so it is expected to begin with "/". On click, the
     * main screen opens first and then go_scheme handles the link on top of it.
     */
    private void show_net_ad(String link, String src) {
        iv_gif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timer.cancel();
                Intent intent = new Intent(MyApplication.getContext(), ToolMainActivity.class);
                startActivity(intent);
                go_scheme(MyApplication.getContext(), link);
            }
        });
        Glide.with(MyApplication.getContext()).load("https://ysoft-YOUR_APP_ID.cos.ap-shanghai.myqcloud.com"+src).into(iv_splash);
    }

    /**
     * Null or empty links do nothing. Branches are tried in order and matched by substring, so the
     * first match wins: a link containing both "taobao" and "kwai" takes the first branch.
     */
    public static void go_scheme(Context context, String link) {
        if (TextUtils.isEmpty(link)) {
            return;
        }
        if (link.indexOf("taobao")!=-1) {
            // Each app branch checks the package through WXUtils.checkAppInstalled and only shows
            // a toast when it is missing.
            if (!WXUtils.checkAppInstalled(MyApplication.getContext(), "com.taobao.taobao")) {
                ToastUtil.show(MyApplication.getContext(), "请先安装淘宝");
            } else {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(link);
                intent.setData(uri);
                // Setting an explicit class sends the link to that one activity of the target
                // package rather than letting the system choose.
                intent.setClassName("com.taobao.taobao", "com.taobao.tao.detail.activity.DetailActivity");
                context.startActivity(intent);
            }
        } else if ((link.indexOf("snssdk1128")!=-1) || (link.indexOf("kwai")!=-1)) {
            // A link matching both markers needs both apps installed before it is opened.
            if ((link.indexOf("snssdk1128")!=-1) && !(WXUtils.checkAppInstalled(MyApplication.getContext(), "com.ss.android.ugc.aweme"))) {
                ToastUtil.show(MyApplication.getContext(), "请先安装抖音");
            } else if ((link.indexOf("kwai")!=-1) && !(WXUtils.checkAppInstalled(MyApplication.getContext(), "com.smile.gifmaker"))) {
                ToastUtil.show(MyApplication.getContext(), "请先安装快手");
            } else {
                Uri uri = Uri.parse(link);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            }
        } else if (link.indexOf("jdmobile")!=-1) {
            if (!WXUtils.checkAppInstalled(MyApplication.getContext(), "com.jingdong.app.mall")) {
                ToastUtil.show(MyApplication.getContext(), "请先安装京东");
            } else {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(link);
                intent.setData(uri);
                context.startActivity(intent);
            }
        } else if (link.indexOf("rjdm:")!=-1){
            // Any link containing this scheme marker is sent as a plain VIEW intent with no
            // install check.
            Intent intent_frag = new Intent(Intent.ACTION_VIEW,Uri.parse(link));
            context.startActivity(intent_frag);
        } else {
            // Everything unmatched goes to the browser chooser.
            openBrowser(MyApplication.getContext(),link);
        }
    }

    /**
     * Total length is seconds * 1000 ms with one tick per second. The first tick fires at start
     * with the full count, so with seconds = 2 the label first shows 2.
     */
    private void startCountTimer(int seconds) {
        timer = new CountDownTimer(seconds*1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                int leftTimes = (int)(millisUntilFinished/1000);
                // The last second keeps the text it has; leaving the splash happens in onFinish.
                if (leftTimes>0) {
                    tv_time.setText("跳过" + leftTimes);
                }
            }

            @Override
            public void onFinish() {
                Log.d("splash_debug","count timer finished");
                // The countdown has run out: main opens in a new task that replaces the splash's,
                // so back does not return to the splash.
                Intent intent = new Intent(MyApplication.getContext(), ToolMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        };
        timer.start();
    }

    /**
     * Configures the XUpdate library once for the whole app using the application context. It
     * checks manually (auto mode off) over any network, sending versionCode and the package name
     * as default parameters.
     */
    private void initUpdate() {
        XUpdate.get()
                .debug(true)                                                             //开启debug
                .isWifiOnly(false)
                .isGet(true)                                                            //默认设置使用get请求检查版本
                .isAutoMode(false)
                .param("versionCode", UpdateUtils.getVersionCode(this))                           //设置默认公共请求参数
                .param("appKey", getPackageName())
                .setOnUpdateFailureListener(new OnUpdateFailureListener() {         //设置版本更新出错的监听
                    // Update-check failures are dropped here, so the splash carries on normally.
                    @Override
                    public void onFailure(UpdateError error) {

                    }
                })
                .supportSilentInstall(false)
                .setIUpdateHttpService(new OKHttpUpdateHttpService())                   //这个必须设置！实现网络请求功能。
                .init((Application)MyApplication.getContext());                                         //这个必须初始化
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops the countdown from starting main after the splash is destroyed.
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
    }
}
