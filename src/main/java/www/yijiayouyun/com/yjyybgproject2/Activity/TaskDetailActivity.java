/*
 * Shows one accepted task and drives its completion. On creation it posts the task id from the
 * launching intent to the task-save endpoint. From the reply it fills in the reward, the list of
 * required actions, a countdown to the log's expiry and a grid with one screenshot slot per
 * action. The slots live in imgArrayList and imgTitleList, matched by index. Picking an image
 * uploads it through NetUtils, writes the returned path into the chosen slot, and saves the whole
 * list in SPUtil under the task log id, so reopening the screen restores it. Submitting through
 * task_done needs every slot filled and the jump button pressed first.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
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
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import www.yijiayouyun.com.yjyybgproject2.Base.BaseActivity;
import www.yijiayouyun.com.yjyybgproject2.Base.MyApplication;
import www.yijiayouyun.com.yjyybgproject2.Dialog.ExamplePhotoDialog;
import www.yijiayouyun.com.yjyybgproject2.Dialog.TaskDoneDialog;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.JNIGunba;
import www.yijiayouyun.com.yjyybgproject2.utils.MathUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.NetUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.SPUtil;
import www.yijiayouyun.com.yjyybgproject2.utils.StringUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.ToastUtil;
import www.yijiayouyun.com.yjyybgproject2.utils.WXUtils;

public class TaskDetailActivity extends BaseActivity {
    private LinearLayout back_home_btn,third_container,example_btn;
    private TextView cancel_task_btn;
    private LinearLayout none_view;
    private TextView tv_error_msg;
    private AVLoadingIndicatorView loading_view;
    private TextView tv_rest_time;
    /**
     * Created by startCountTimer and cancelled in onDestroy; it stays null until a save response
     * with time left arrives.
     */
    private CountDownTimer mTimer;
    private int mCount=0;
    private LinearLayout mContainer,mJumpBtn,mLingquBtn;
    private TextView mTvTaskWay,mTvTaskPrice;
    /**
     * Id of the task log from the save response. It is the id sent by the cancel and done requests
     * and the SPUtil key for saved screenshot paths, so it stays 0 until that response arrives.
     */
    private int mTaskLogId=0;
    /**
     * Reward read from the save response's data. It is formatted through StringUtils.priceText for
     * display and passed unchanged to the done dialog.
     */
    private int mTaskReward=0;
    private GridView mGridView;
    private GridViewAdapter mAdapter;
    /**
     * One entry per required screenshot, empty text until uploaded. Index i pairs with
     * imgTitleList index i, and the grid adapter reads both lists by the same position.
     */
    private List<String> imgArrayList = new ArrayList<>();
    private ArrayList<String> imgTitleList = new ArrayList<>();
    /**
     * Grid position whose upload button last got permission. -1 means none chosen, and
     * upload_finish only writes a path when the value is 0 or more.
     */
    private int upload_index=-1;
    /**
     * Set to 1 when the jump button is pressed with the external app installed; task_done refuses
     * to submit while it is not 1.
     */
    private int is_jump=0;
    /**
     * Counts down time seconds in one-second ticks and shows the remaining whole seconds formatted
     * by StringUtils. For example, time 600 gives a 600000 ms timer whose first tick shows about
     * 600 seconds left.
     */
    private void startCountTimer(int time){
        mTimer = new CountDownTimer(time*1000,1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                Log.d("devlog",millisUntilFinished+"");
                // millisUntilFinished is divided by 1000 because formatLongToTimeStr is given
                // whole seconds here.
                tv_rest_time.setText("剩余时间："+StringUtils.formatLongToTimeStr(millisUntilFinished/1000));
            }

            @Override
            public void onFinish() {
            }
        };
        mTimer.start();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_task_detail);
        super.onCreate(savedInstanceState);
        tv_nav_title.setText("任务详情");

        third_container = findViewById(R.id.third_container);
        example_btn = findViewById(R.id.example_btn);
        none_view = findViewById(R.id.none_view);
        tv_error_msg = findViewById(R.id.error_msg);
        back_home_btn = findViewById(R.id.back_home_btn);
        cancel_task_btn = findViewById(R.id.cancel_task_btn);
        loading_view = findViewById(R.id.loading_view);
        tv_rest_time = findViewById(R.id.tv_rest_time);

        mContainer = findViewById(R.id.container);
        mJumpBtn = findViewById(R.id.jump_btn);
        mTvTaskWay = findViewById(R.id.tv_task_way);
        mTvTaskPrice = findViewById(R.id.tv_task_price);

        // The adapter reads imgArrayList, which stays empty until task_save's response adds slots
        // and calls notifyDataSetChanged.
        mGridView = findViewById(R.id.gridview);
        mAdapter = new GridViewAdapter();
        mGridView.setAdapter(mAdapter);


        back_home_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mLingquBtn = findViewById(R.id.lingqu_btn);
        // Submitting goes through task_done, which checks uploads and the jump flag before sending
        // any request; a JSONException there is only printed.
        mLingquBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    task_done();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        cancel_task_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    task_cancel();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Opens the example screenshot dialog; it needs no task data, so it works before the save
        // response arrives.
        example_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ExamplePhotoDialog(TaskDetailActivity.this, R.style.my_dialog).show();
            }
        });
        // Loading starts here and is asynchronous, so the task log id and slots exist only after
        // the response. Buttons pressed earlier work with id 0 and an empty slot list.
        try {
            task_save();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Posts the current task log id to the cancel endpoint and closes the screen on code 200. Any
     * other code shows the server msg, and a network error only hides the spinner.
     */
    private void task_cancel() throws JSONException {
        Map<String,Object> map = new HashMap<>();
        map.put("id",mTaskLogId);
        JSONObject jsonObject = new JSONObject(map);
        loading_view.show();
        AndroidNetworking.post("https://api.example/v1/task/log/cancel")
                .addJSONObjectBody(jsonObject)
                .addHeaders("Authorization", StringUtils.getToken(true))
                .setTag("task_cancel")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener(){
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("task_cancel",response.toString());
                        loading_view.hide();
                        // The org.json response is re-parsed with fastjson for its typed getters.
                        // getIntValue gives 0 when code is absent, which falls into the toast
                        // branch.
                        com.alibaba.fastjson.JSONObject jsonObject = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
                        int code = jsonObject.getIntValue("code");
                        if(code==200){
                            finish();
                        }else{
                            ToastUtil.show(MyApplication.getContext(),jsonObject.getString("msg"));
                        }
                    }
                    @Override
                    public void onError(ANError anError) {
                        loading_view.hide();
                    }
                });
    }
    /**
     * Requests the task named by the intent's task_id extra, which is 0 when missing, and builds
     * the screen from the reply by code. 200 fills the task; 101 shows the message in none_view;
     * 102 reopens this activity for another task id; any other code shows the message.
     */
    private void task_save() throws JSONException {
        int task_id = getIntent().getIntExtra("task_id",0);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id",task_id);
        Date mDate = new Date();
        // The nonce joins a random number from 0 to 99 with the current millisecond time as text;
        // for example, 7 and 123456 give "7123456". The same nonce is passed to both the md5 and
        // the sign fields.
        int rand = (int) (Math.random() * 100);
        String nonce = rand + "" + mDate.getTime();
        jsonObject.put("nonce",nonce);

        jsonObject.put("md5", JNIGunba.getGunbasb(nonce));
        jsonObject.put("sign", MathUtils.MD5(nonce));

        loading_view.show();
        AndroidNetworking.post("https://api.example/v1/task/log/save")
                .addHeaders("Authorization", StringUtils.getToken(true))
                .addJSONObjectBody(jsonObject)
                .setTag("task_save")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener(){
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("task_save",response.toString());
                        loading_view.hide();
                        com.alibaba.fastjson.JSONObject jsonObject = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
                        int code = jsonObject.getIntValue("code");
                        com.alibaba.fastjson.JSONObject msgData = jsonObject.getJSONObject("data");
                        if(code==200){
                            // The broadcast carrying task_id is sent for code 200 and code 101
                            // alike, before the data is examined.
                            Intent intent = new Intent("broadcast_msg_shownotification");
                            intent.putExtra("task_id",task_id);
                            sendBroadcast(intent);
                            if (!msgData.isEmpty()){
                                //task_log 任务实例
                                com.alibaba.fastjson.JSONObject task_log = msgData.getJSONObject("task_log");
                                // Kept in a field because cancel, done, the SPUtil key and the
                                // upload callback all read it later.
                                mTaskLogId = task_log.getIntValue("id");
                                //具体任务
                                com.alibaba.fastjson.JSONObject task = msgData.getJSONObject("task");
                                //日志过期时间
                                int expire_time = msgData.getIntValue("task_log_expire_time");
                                // expire_time is in seconds, so the current millis are divided by
                                // 1000. For example, expiry 5000 and now 4400 give 600 seconds
                                // left. A result of exactly 0 still starts a zero-length timer
                                // instead of showing the ended text.
                                int rest_time = (int) (expire_time-new Date().getTime()/1000);
                                if(rest_time<0){
                                    tv_rest_time.setText("当前任务已结束");
                                }else{
                                    startCountTimer(rest_time);
                                }

                                if(!task.isEmpty()){
                                    com.alibaba.fastjson.JSONObject taskConfig = task.getJSONObject("config");
                                    mContainer.setVisibility(View.VISIBLE);
                                    //配置奖励
                                    mTaskReward = msgData.getIntValue("reward");
                                    mTvTaskPrice.setText("¥"+StringUtils.priceText(mTaskReward));
                                    //任务酬劳方式
                                    List<String> workOrder = new ArrayList<>();
                                    // Each flag equal to the string "true" adds a label, an empty
                                    // screenshot slot and its title, always in this fixed order,
                                    // so slot indexes and titles stay paired. With need_view and
                                    // need_like set, the text reads 完播 + 点赞 and the grid shows two
                                    // slots.
                                    if("true".equals(taskConfig.getString("need_view"))){
                                        workOrder.add("完播");
                                        mCount++;
                                        imgArrayList.add("");
                                        imgTitleList.add("完播截图");
                                    }
                                    if("true".equals(taskConfig.getString("need_focus"))){
                                        workOrder.add("关注");
                                        mCount++;
                                        imgArrayList.add("");
                                        imgTitleList.add("关注截图");
                                    }
                                    if("true".equals(taskConfig.getString("need_like"))){
                                        workOrder.add("点赞");
                                        mCount++;
                                        imgArrayList.add("");
                                        imgTitleList.add("点赞截图");
                                    }
                                    if("true".equals(taskConfig.getString("need_trans"))){
                                        workOrder.add("转发");
                                        mCount++;
                                        imgArrayList.add("");
                                        imgTitleList.add("转发截图");
                                    }
                                    if("true".equals(taskConfig.getString("need_comment"))){
                                        workOrder.add("评论");
                                        mCount++;
                                        imgArrayList.add("");
                                        imgTitleList.add("评论截图");
                                    }
                                    mTvTaskWay.setText(TextUtils.join(" + ",workOrder));
                                }

                                //跳转按钮
                                mJumpBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The package check runs on every click, so installing the
                                        // app after the screen opened is picked up.
                                        if (!WXUtils.checkAppInstalled(MyApplication.getContext(), "com.ss.android.ugc.aweme")){
                                            ToastUtil.show(MyApplication.getContext(),"请先安装抖音");
                                        }else{
                                            // The flag is set before matter is read, so it becomes
                                            // 1 even when matter is empty and nothing is launched.
                                            is_jump=1;
                                            com.alibaba.fastjson.JSONObject matter = msgData.getJSONObject("matter");
                                            if(!matter.isEmpty()){
                                                com.alibaba.fastjson.JSONObject matter_config = matter.getJSONObject("config");
                                                Uri uri = Uri.parse(matter_config.getString("scheme_path"));
                                                Intent it = new Intent(Intent.ACTION_VIEW,uri);
                                                // NEW_TASK combined with CLEAR_TASK starts the
                                                // scheme target in a fresh task rather than on top
                                                // of this screen.
                                                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                startActivity(it);
                                            }
                                        }
                                    }
                                });
                                //取本地数据
                                String local_config_json = SPUtil.getString(mTaskLogId+"","",MyApplication.getContext());
                                com.alibaba.fastjson.JSONArray local_config = (com.alibaba.fastjson.JSONArray)com.alibaba.fastjson.JSONArray.parse(local_config_json);
                                if (!TextUtils.isEmpty(local_config_json)){
                                    imgArrayList = com.alibaba.fastjson.JSONObject.parseArray(local_config.toJSONString(), String.class);
                                }


                                // Redraws the grid after the slots or restored paths are in place.
                                mAdapter.notifyDataSetChanged();
                            }
                        }else if(code == 101){

                            String msg = jsonObject.getString("msg");
                            tv_error_msg.setText(msg);
                            none_view.setVisibility(View.VISIBLE);
                            Intent intent = new Intent("broadcast_msg_shownotification");
                            intent.putExtra("task_id",task_id);
                            sendBroadcast(intent);
                        }else if(code == 102){
                            // For code 102, msg holds an object whose task_id names a different
                            // task. A new instance of this screen opens for it, and this one
                            // finishes.
                            com.alibaba.fastjson.JSONObject roll_task = jsonObject.getJSONObject("msg");
                            Intent intent = new Intent(MyApplication.getContext(),TaskDetailActivity.class);
                            intent.putExtra("task_id",roll_task.getIntValue("task_id"));
                            startActivity(intent);
                            finish();
                        }else{
                            String msg = jsonObject.getString("msg");
                            tv_error_msg.setText(msg);
                            none_view.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        loading_view.hide();
                    }
                });
    }

    /**
     * Fetches the first third-party ad entry with page 1, limit 1, type 2. If it has a next_time
     * still in the future, MainActivity opens; if next_time has passed or is absent, check_risk
     * runs. A non-200 code, missing data or a network error also opens MainActivity, while an
     * empty data array does nothing.
     */
    public void requestThirdTask() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("page", 1);
        jsonObject.put("limit", 1);
        jsonObject.put("type",2);
        AndroidNetworking.post("https://api.example/v1/third/ad/list")
                .addJSONObjectBody(jsonObject)
                .addHeaders("Authorization", StringUtils.getToken(true))
                .setTag("doing_task_list")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("devlog", response.toString());
                        com.alibaba.fastjson.JSONObject jsonObject = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
                        int code = jsonObject.getIntValue("code");
                        if (code == 200) {
                            if (jsonObject.get("data") != null){

                                JSONArray data = jsonObject.getJSONArray("data");
                                if (data.size()>0){
                                    com.alibaba.fastjson.JSONObject thirdTaskOne = (com.alibaba.fastjson.JSONObject) data.get(0);
                                    if (thirdTaskOne.get("next_time") != null){

                                        int next_time = thirdTaskOne.getIntValue("next_time");
                                        int nowTime = (int) (new Date().getTime()/1000);
                                        // Both times are in seconds; for example, next_time 1000
                                        // and now 900 give 100, which is positive, so MainActivity
                                        // opens instead of the risk check.
                                        int restTime = next_time-nowTime;
                                        if (restTime>0){
                                            Intent intent = new Intent(MyApplication.getContext(),MainActivity.class);
                                            startActivity(intent);
                                        }else{
                                            check_risk(thirdTaskOne);
                                        }
                                    }else{
                                        check_risk(thirdTaskOne);
                                    }
                                }




                            }else{
                                Intent intent = new Intent(MyApplication.getContext(),MainActivity.class);
                                startActivity(intent);
                            }

                        }else{
                            Intent intent = new Intent(MyApplication.getContext(),MainActivity.class);
                            startActivity(intent);
                        }

                    }

                    @Override
                    public void onError(ANError anError) {
                        Intent intent = new Intent(MyApplication.getContext(),MainActivity.class);
                        startActivity(intent);
                    }
                });
    }

    /**
     * Posts an empty body to the risk estimate endpoint and shows the server msg when code is not
     * 200. A 200 reply or a network error produces no visible change.
     */
    public void check_risk(com.alibaba.fastjson.JSONObject thirdTaskOne){
        JSONObject jsonObject = new JSONObject();
        AndroidNetworking.post("https://api.example/v1/user/risk/ctrl/estimate")
                .addJSONObjectBody(jsonObject)
                .addHeaders("Authorization", StringUtils.getToken(true))
                .setTag("check_risk")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("devlog",response.toString());
                        com.alibaba.fastjson.JSONObject jsonObject = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
                        int code = jsonObject.getIntValue("code");

                        if(code!=200){
                            ToastUtil.show(MyApplication.getContext(),jsonObject.getString("msg"));
                        }
                    }

                    @Override
                    public void onError(ANError anError) {

                    }
                });
    }
    /**
     * Submits the log id, the uploaded paths and a fresh nonce with its md5 and sign values to the
     * done endpoint. It runs only after every slot holds a path and the jump button has been used.
     * On code 200 it shows the reward dialog, whose finish button opens MainActivity, and clears
     * the saved paths for this log.
     */
    private void task_done() throws JSONException {
        // Checking uploads first means the jump message only appears once all screenshots are in.
        if (!isUploadFinished()){
            ToastUtil.show(MyApplication.getContext(),"请上传审核截图");
            return;
        }
        if (is_jump != 1){
            ToastUtil.show(MyApplication.getContext(),"请先观看视频，本次操作将影响用户任务发送权重");
            return;
        }
        Map<String,Object> map = new HashMap<>();
        map.put("id",mTaskLogId);
        // imgArrayList goes into the body as a list, so the paths are sent in slot order, matching
        // the titles' order.
        map.put("imgs",imgArrayList);

        Date mDate = new Date();
        int rand = (int) (Math.random() * 100);
        // A new nonce is built for each submission in the same way as in task_save.
        String nonce = rand + "" + mDate.getTime();
        map.put("nonce",nonce);

        map.put("md5", JNIGunba.getGunbasb(nonce));
        map.put("sign", MathUtils.MD5(nonce));
        JSONObject jsonObject = new JSONObject(map);
        loading_view.show();
        AndroidNetworking.post("https://api.example/v1/task/log/done")
                .addJSONObjectBody(jsonObject)
                .addHeaders("Authorization", StringUtils.getToken(true))
                .setTag("task_done")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener(){
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("task_done",response.toString());
                        loading_view.hide();
                        com.alibaba.fastjson.JSONObject jsonObject = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
                        int code = jsonObject.getIntValue("code");
                        if(code==200){
                            TaskDoneDialog taskDoneDialog = new TaskDoneDialog(TaskDetailActivity.this, R.style.my_dialog);
                            taskDoneDialog.setClickListener(new TaskDoneDialog.OnClickListener(){
                                @Override
                                public void finishBtnCallback() {
                                    Intent intent = new Intent(MyApplication.getContext(),MainActivity.class);
                                    startActivity(intent);
                                }
                            });
                            taskDoneDialog.show();
                            // Touches outside the dialog do not close it, so leaving goes through
                            // the finish button callback.
                            taskDoneDialog.setCanceledOnTouchOutside(false);
                            taskDoneDialog.configUI(mTaskReward,"元");
                            // Removing the saved key stops a later visit to the same log from
                            // restoring these paths.
                            SPUtil.remove(mTaskLogId+"",MyApplication.getContext());




                        }else{
                            ToastUtil.show(MyApplication.getContext(),jsonObject.getString("msg"));
                        }
                    }
                    @Override
                    public void onError(ANError anError) {
                        loading_view.hide();
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case PictureConfig.CHOOSE_REQUEST:
                        List<LocalMedia> result = PictureSelector.obtainMultipleResult(data);
                        if (result.size() > 0) {
                            LocalMedia localMedia = result.get(0);
                            loading_view.show();
                            NetUtils mNetUtils = new NetUtils();
                            mNetUtils.setCallback(new NetUtils.Callback() {
                                @Override
                                public void upload_finish(String path) {
                                    loading_view.hide();
                                    // upload_index stays -1 until a grid button has been granted
                                    // permission. In that case no slot changes, but the list is
                                    // still saved and the grid refreshed.
                                    if(upload_index>=0){
                                        imgArrayList.set(upload_index,path);
                                    }
                                    String json = JSONArray.toJSONString(imgArrayList);
                                    // Saving after every upload lets a reopened screen for the
                                    // same task log restore finished slots through task_save.
                                    SPUtil.putString(mTaskLogId+"",json,MyApplication.getContext());
                                    // Called here to switch the submit button background once all
                                    // slots are filled; the returned value is not used.
                                    isUploadFinished();
                                    mAdapter.notifyDataSetChanged();
                                }

                                @Override
                                public void faillcallback() {

                                }

                                @Override
                                public void dowork() {

                                }
                            });
                            mNetUtils.upload_img(localMedia.getPath(),"pic");
                        }
                        break;
                }
                break;

        }

    }
    /**
     * Shows one cell per screenshot slot, reading paths from imgArrayList and titles from
     * imgTitleList at the same position.
     */
    class GridViewAdapter extends BaseAdapter {
        @Override
        public int getCount() {  return imgArrayList.size();  }
        @Override
        public Object getItem(int position) {  return imgArrayList.get(position);}
        @Override
        public long getItemId(int position) {  return position; }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UploadViewHolder holder;
            // Inflates a cell only when no recycled view is given; otherwise the holder stored in
            // the view's tag is reused.
            if (convertView == null) {
                holder = new UploadViewHolder();
                convertView = View.inflate(MyApplication.getContext(), R.layout.item_img_upload,null);
                holder.bindView(convertView);
                convertView.setTag(holder);
            } else {
                holder = (UploadViewHolder) convertView.getTag();
            }
            String item = imgArrayList.get(position);
            holder.tv_img_title.setText(imgTitleList.get(position));
            holder.upload_btn.setTag(position);
            if (!TextUtils.isEmpty(item)) {
                // Stored paths are relative, so the image host is prefixed before Glide loads
                // them; empty slots skip loading.
                Glide.with(MyApplication.getContext()).load("https://images.example"+item).into(holder.iv_pic);
            }
            holder.upload_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the camera permission is requested before the gallery opens. When all
                    // requested permissions are granted, the clicked position goes into
                    // upload_index and a single-image gallery opens with CHOOSE_REQUEST, answered
                    // in onActivityResult.
                    XXPermissions.with(TaskDetailActivity.this)
                            .permission(Manifest.permission.CAMERA)
                            .request(new OnPermission() {
                                @Override
                                public void hasPermission(List<String> granted, boolean all) {
                                    if (all) {
                                        upload_index = position;
                                        PictureSelector.create(TaskDetailActivity.this)
                                                .openGallery(PictureMimeType.ofImage())
                                                .maxSelectNum(1)
                                                .forResult(PictureConfig.CHOOSE_REQUEST);
                                    }
                                }


                                @Override
                                public void noPermission(List<String> denied, boolean quick) {
                                    ToastUtil.show(MyApplication.getContext(),"没有读取相册权限");
                                    XXPermissions.startPermissionActivity(MyApplication.getContext(), denied);
                                }
                            });
                }
            });

            return convertView;
        }
        /**
         * Holds the views of one item_img_upload cell so recycled cells skip repeated findViewById
         * calls.
         */
        class UploadViewHolder {
            public RelativeLayout upload_btn;
            public ImageView iv_pic;
            public TextView tv_img_title;
            public void bindView(View view) {
                upload_btn = view.findViewById(R.id.upload_btn);
                iv_pic = view.findViewById(R.id.iv_pic);
                tv_img_title = view.findViewById(R.id.tv_img_title);
            }
        }
    }
    /**
     * Counts non-empty slots. When they cover the whole list, it switches the submit button to its
     * ready background and returns true. With 2 slots and 1 path it returns false and leaves the
     * background alone. An empty list gives 0 >= 0 and returns true. Nothing switches the
     * background back.
     */
    private boolean isUploadFinished(){
        int tmpCount=0;
        for (String item:imgArrayList){
            if (!TextUtils.isEmpty(item)){
                tmpCount++;
            }
        }
        if (tmpCount>=imgArrayList.size()){
            mLingquBtn.setBackgroundResource(R.drawable.shape_25dp_jump_radius);
            return true;
        }
        return false;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mTimer!=null){
            mTimer.cancel();
        }
    }


}
