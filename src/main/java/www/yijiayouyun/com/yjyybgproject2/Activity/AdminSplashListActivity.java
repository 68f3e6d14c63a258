/*
 * Shows an admin screen listing records fetched page by page from a list endpoint, with the
 * request's status filter taken from a three-button radio group. Raw fastjson objects from each
 * response are kept in mArrayList, and the inner OrderAdapter renders them as rows. Each row
 * offers a scheme jump, a full-screen image preview, a delete action, an up/down toggle on its
 * first task, and a switch to the row's user. The fields page, loadmore and mArrayList are shared
 * by the request callbacks and the scroll listener. init() resets them to the first page,
 * requestData() replaces or appends rows, and every successful row action ends by calling init()
 * so the list reloads.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.liaoinstan.springview.container.DefaultFooter;
import com.liaoinstan.springview.container.DefaultHeader;
import com.liaoinstan.springview.widget.SpringView;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import www.yijiayouyun.com.yjyybgproject2.Base.BaseActivity;
import www.yijiayouyun.com.yjyybgproject2.Base.MyApplication;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.MathUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.StringUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.ToastUtil;

/**
 * Activity holding the list state and the network calls; the adapter inner class reads mArrayList
 * directly and calls back into the request methods.
 */
public class AdminSplashListActivity extends BaseActivity {

    private RadioButton rb_1;
    private RadioButton rb_2;
    private RadioButton rb_3;
    private RadioGroup rg_status;
    private PhotoView photo_view;
    int mType = 0;
    private ListView mListView;
    private OrderAdapter mOrderAdapter;
    private SpringView springView;
    /**
     * One-based page number sent with each request; load-more increments it before the request,
     * and a failed request rolls it back so the same page is asked for again.
     */
    int page = 1;
    /**
     * Cleared once a page comes back with fewer than 20 rows, which also disables the footer;
     * init() sets it true again.
     */
    boolean loadmore = true;

    /**
     * Holds fastjson JSONObject rows exactly as received, in server order; the adapter casts each
     * element back to JSONObject, so nothing else may be added here.
     */
    private ArrayList<Object> mArrayList = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The layout is set before BaseActivity.onCreate runs, and tv_nav_title, which this class
        // never assigns, is used right after super returns, so this order is kept.
        setContentView(R.layout.activity_admin_splash_list);
        super.onCreate(savedInstanceState);

        tv_nav_title.setText("开屏广告管理");

        rb_1 = (RadioButton) findViewById(R.id.rb_1);
        rb_2 = (RadioButton) findViewById(R.id.rb_2);
        rb_3 = (RadioButton) findViewById(R.id.rb_3);

        rg_status = (RadioGroup) findViewById(R.id.rg_status);

        // Any change of the checked status button restarts from page 1, because requestData reads
        // the filter straight from the buttons on every call.
        rg_status.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                init();
            }
        });

        photo_view = (PhotoView) findViewById(R.id.photo_view);

        // The preview starts hidden and is shown by a thumbnail click in the adapter; tapping the
        // photo hides it again.
        photo_view.setOnPhotoTapListener(new OnPhotoTapListener() {
            @Override
            public void onPhotoTap(ImageView view, float x, float y) {
                view.setVisibility(View.GONE);
            }
        });

        mListView = (ListView) findViewById(R.id.listview);

        mType = getIntent().getIntExtra("type",0);
        String keyword = getIntent().getStringExtra("keyword");

        springView = (SpringView) findViewById(R.id.springView);
        springView.setHeader(new DefaultHeader(MyApplication.getContext()));
        springView.setFooter(new DefaultFooter(MyApplication.getContext()));
        // Pull-down restarts the list through init(); pull-up asks for the next page only while
        // loadmore is still true.
        springView.setListener(new SpringView.OnFreshListener() {
            @Override
            public void onRefresh() {
                init();
            }
            @Override
            public void onLoadmore() {
                if (loadmore){
                    // Incremented before the request so the response handler sees page > 1 and
                    // appends instead of replacing.
                    AdminSplashListActivity.this.page++;
                    try {
                        requestData();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // The adapter is attached before the first request so the response can call
        // notifyDataSetChanged on it; this first load uses page 1 and whichever status button the
        // layout has checked.
        mOrderAdapter = new OrderAdapter();
        mListView.setAdapter(mOrderAdapter);
        try {
            requestData();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }





    /**
     * Restores paging to its start (footer on, loadmore true, page 1) and reloads; the response
     * then clears mArrayList because page is 1.
     */
    public void init(){
        springView.setEnableFooter(true);
        loadmore = true;
        page = 1;
        try {
            requestData();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Builds the body {page, limit 20, type 3, status}, posts it asynchronously with the admin
     * Authorization header, and updates mArrayList in the callback. For example, the third
     * load-more after a refresh sends page 4 and expects rows 61–80.
     */
    public void requestData() throws JSONException {

        JSONObject parms = new JSONObject();
        parms.put("page", page);
        parms.put("limit", 20);
        parms.put("type", 3);

        // Buttons 1, 2 and 3 send status 1, 2 and 3; when none is checked the request falls back
        // to status 2.
        if (rb_1.isChecked()){
            parms.put("status", 1);
        }else if(rb_2.isChecked()){
            parms.put("status", 2);
        }else if(rb_3.isChecked()){
            parms.put("status", 3);
        }else{
            parms.put("status", 2);
        }

        AndroidNetworking.post("https://admin.example/v1/trade/list")
                .addJSONObjectBody(parms)
                .addHeaders("Authorization",StringUtils.getAdminToken(true))
                .setTag("admin_list")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("admin_list", response.toString());
                        // Ends both the refresh and the load-more animation on any response,
                        // whatever code the body carries.
                        springView.onFinishFreshAndLoad();
                        // The org.json response is parsed again as fastjson so that getIntValue
                        // and getJSONArray can be used; a missing "code" reads as 0 and takes the
                        // error branch.
                        com.alibaba.fastjson.JSONObject obj = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
                        int code = obj.getIntValue("code");
                        if (code==200){
                            int count = obj.getIntValue("count");
                            Object dataobj = obj.get("data");
                            if (dataobj!=null){
                                JSONArray orderList = obj.getJSONArray("data");
                                // A short page marks the end. With 45 rows on the server, pages 1
                                // and 2 return 20 each, page 3 returns 5, and the footer is then
                                // turned off.
                                if (orderList.size()<20){
                                    loadmore = false;
                                    springView.setEnableFooter(false);
                                }
                                // Page 1 replaces the whole list; later pages are appended after
                                // the existing rows.
                                if (page==1){
                                    mArrayList.clear();
                                }
                                mArrayList.addAll(orderList);
                                mOrderAdapter.notifyDataSetChanged();
                            }else{
                                // A null "data" on the first page empties the list; on later pages
                                // the list and loadmore are left as they were.
                                if (page==1){
                                    mArrayList.clear();
                                    mOrderAdapter.notifyDataSetChanged();
                                }
                            }

                        }else{
                            // Rolls back the increment made by load-more, so a rejected page 3
                            // leaves page at 2 and the next pull-up retries page 3; page never
                            // drops below 1.
                            if (page>1){
                                page--;
                            }
                            // Shows the server's "msg" text for any non-200 code.
                            ToastUtil.show(MyApplication.getContext(),obj.getString("msg"));
                        }
                    }
                    @Override
                    public void onError(ANError error) {
                        // A network or parse failure also stops the spinner and rolls the page
                        // back, but no message is shown.
                        springView.onFinishFreshAndLoad();
                        if (page>1){
                            page--;
                        }
                    }
                });
    }


    //统计该类型的已完成数量，并给查看按钮绑定跳转
    private int check(String check, JSONArray orderList, String title, TextView tv){
        // done adds up done_num and view adds up do_num over the tasks whose config enables the
        // requested key; only done is returned, and view is passed to the detail screen.
        int done = 0;
        int view = 0;
        if (orderList!=null){
            if (orderList.size()>0){
                for (Object obj:orderList) {
                    com.alibaba.fastjson.JSONObject video = (com.alibaba.fastjson.JSONObject) obj;
                    com.alibaba.fastjson.JSONObject config = video.getJSONObject("config");
                    // A task with an empty config counts its done_num unconditionally and gets no
                    // click binding for that pass.
                    if (config.isEmpty()){
                        done = done+video.getIntValue("done_num");
                        continue;
                    }


                    for (Map.Entry<String,Object> entry: config.entrySet()) {
                        // Each config value is cast to boolean, so values in a task config must be
                        // JSON booleans or the cast throws.
                        boolean boolValue = (boolean)entry.getValue();

                        // Counts the task only when this entry is the requested key and it is
                        // true. For example, with check "need_view" and two tasks whose need_view
                        // is true and whose done_num values are 3 and 5, the method returns 8.
                        if (check.equals(entry.getKey())){
                            if (boolValue){
                                done = done+video.getIntValue("done_num");
                                view = view+video.getIntValue("do_num");
                            }
                            continue;
                        }

                        if (check.equals(entry.getKey())){
                            if (boolValue){
                                done = done+video.getIntValue("done_num");
                                view = view+video.getIntValue("do_num");
                            }
                            continue;
                        }

                        if (check.equals(entry.getKey())){
                            if (boolValue){
                                done = done+video.getIntValue("done_num");
                                view = view+video.getIntValue("do_num");
                            }
                            continue;
                        }

                        if (check.equals(entry.getKey())){
                            if (boolValue){
                                done = done+video.getIntValue("done_num");
                                view = view+video.getIntValue("do_num");
                            }
                            continue;
                        }


                        if (check.equals(entry.getKey())){
                            if (boolValue){
                                done = done+video.getIntValue("done_num");
                                view = view+video.getIntValue("do_num");
                            }
                            continue;
                        }
                    }

                    // Copied into an effectively final local so the anonymous listener can capture
                    // it. Since the listener is replaced on each task, a click opens the last
                    // bound task's id together with the do_num total accumulated up to that task.
                    int finalView = view;
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens OrderTaskDetailActivity in admin mode (is_admin 1), passing
                            // the task id, the view sum and the caller's title.
                            Intent intent = new Intent(MyApplication.getContext(), OrderTaskDetailActivity.class);
                            intent.putExtra("task_id",video.getIntValue("id"));
                            intent.putExtra("sum", finalView);
                            intent.putExtra("title", title);
                            intent.putExtra("is_admin", 1);
                            startActivity(intent);
                        }
                    });
                }
            }else{
                // A null or empty task list returns 0 and binds no click handler to tv.
                return done;
            }
        }else{
            return done;
        }

        return done;
    }

    /**
     * Posts the record id to the delete endpoint. On code 200 it shows a success toast and reloads
     * from page 1 through init(); other codes show the server's msg, and network errors are only
     * logged.
     */
    public void delete_order(int order_id)  throws JSONException{


        JSONObject parms = new JSONObject();
        parms.put("id", order_id);

        AndroidNetworking.post("https://admin.example/v1/trade/del")
                .addJSONObjectBody(parms)
                .addHeaders("Authorization",StringUtils.getAdminToken(true))
                .setTag("change_user")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("debug_user", response.toString());
                        com.alibaba.fastjson.JSONObject obj = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
                        int code = obj.getIntValue("code");
                        if (code==200){
                            ToastUtil.show(MyApplication.getContext(),"设置成功");
                            init();
                        }else{
                            ToastUtil.show(MyApplication.getContext(),obj.getString("msg"));
                        }
                    }
                    @Override
                    public void onError(ANError error) {
                        Log.d("debug_user", "1");
                    }
                });
    }

    /**
     * Posts a task id to the toggle endpoint and, on code 200, reloads from page 1 so the row's
     * button label reflects the new task status; it shares its tag and error handling with
     * delete_order.
     */
    public void toggleUpDown(int id)  throws JSONException{


        JSONObject parms = new JSONObject();
        parms.put("id", id);

        AndroidNetworking.post("https://admin.example/v1/task/toggle")
                .addJSONObjectBody(parms)
                .addHeaders("Authorization",StringUtils.getAdminToken(true))
                .setTag("change_user")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("debug_user", response.toString());
                        com.alibaba.fastjson.JSONObject obj = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
                        int code = obj.getIntValue("code");
                        if (code==200){
                            ToastUtil.show(MyApplication.getContext(),"设置成功");
                            init();
                        }else{
                            ToastUtil.show(MyApplication.getContext(),obj.getString("msg"));
                        }
                    }
                    @Override
                    public void onError(ANError error) {
                        Log.d("debug_user", "1");
                    }
                });
    }



    /**
     * Requests tokens for the given user id, which must be a numeric string because
     * Integer.parseInt throws otherwise; the adapter always passes one built from an int.
     */
    public void changeUserReq(String user_id)  throws JSONException{

        JSONObject parms = new JSONObject();
        parms.put("id", Integer.parseInt(user_id));

        AndroidNetworking.post("https://admin.example/v1/user/token/fetch")
                .addJSONObjectBody(parms)
                .addHeaders("Authorization",StringUtils.getAdminToken(true))
                .setTag("change_user")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("change_user", response.toString());
                        com.alibaba.fastjson.JSONObject obj = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
                        int code = obj.getIntValue("code");
                        if (code==200){
                            // On success, "data" must hold access_token; it is stored through
                            // MyApplication.setAccessToken before MineActivity is opened.
                            com.alibaba.fastjson.JSONObject data = obj.getJSONObject("data");
                            String access_token = data.getString("access_token");
                            String refresh_token = data.getString("refresh_token");
                            MyApplication.setAccessToken(access_token);
                            ToastUtil.show(MyApplication.getContext(),"用户切换成功");
                            Intent it = new Intent(MyApplication.getContext(),MineActivity.class);
                            startActivity(it);
                        }else{
                            ToastUtil.show(MyApplication.getContext(),obj.getString("msg"));
                        }
                    }

                    // Network failures are ignored here: no toast, no log, and the stored token is
                    // left unchanged.
                    @Override
                    public void onError(ANError error) {
                    }
                });
    }













    /**
     * Binds each JSONObject in mArrayList to a recycled row. It uses the position as the item id
     * and builds one sub-row per non-zero quantity in the record's config.
     */
    class OrderAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mArrayList.size();
        }

        @Override
        public Object getItem(int i) {
            return mArrayList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Standard holder reuse: a new row is inflated and its child views looked up once, and
            // recycled rows get their holder back from the tag.
            ViewHolder holder = null;
            if (view == null) {
                holder = new ViewHolder();
                view = View.inflate(MyApplication.getContext(), R.layout.admin_splash_cell, null);
                holder.bindView(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // Elements were added from a fastjson JSONArray in requestData, so each one is a
            // fastjson JSONObject.
            com.alibaba.fastjson.JSONObject obj = (com.alibaba.fastjson.JSONObject) mArrayList.get(i);

            // Captured for the delete dialog, which runs after getView returns.
            int order_id = obj.getIntValue("id");

            // matter.config.scheme_path is read only at click time and handed to
            // MySplashActivity.go_scheme.
            holder.tv_order_detail_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    com.alibaba.fastjson.JSONObject matter = obj.getJSONObject("matter");
                    com.alibaba.fastjson.JSONObject matter_config = matter.getJSONObject("config");
                    String scheme_path = matter_config.getString("scheme_path");
                    MySplashActivity.go_scheme(MyApplication.getContext(),scheme_path);
                }
            });

            holder.tv_task_name.setText(obj.getString("name"));


            int status = obj.getIntValue("status");

            if (status==1){
                holder.tv_status.setText("待支付");
            }else if (status==2){
                holder.tv_status.setText("待完成");
            }else if (status==3){
                holder.tv_status.setText("已完成");
            }

            // Each row must carry a "user" object; its id is shown next to the nickname, and
            // clicking the name switches to that user.
            com.alibaba.fastjson.JSONObject user = obj.getJSONObject("user");

            holder.tv_user_name.setText(user.getString("wx_nick_name")+"(ID:"+user.getIntValue("id")+")");
            holder.tv_user_name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        changeUserReq(""+user.getIntValue("id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            // total_pay is read as an int and formatted by StringUtils.priceText; create_time goes
            // to MathUtils.timeStamp2Date as a string with a null second argument.
            holder.tv_order_price.setText("¥"+StringUtils.priceText(obj.getIntValue("total_pay")));
            holder.tv_order_sn.setText("订单编号："+obj.getString("sn"));
            holder.tv_order_createtime.setText("下单时间："+ MathUtils.timeStamp2Date(""+obj.getIntValue("create_time"),null));


            // A recycled row still holds the previous record's sub-rows, so the container is
            // emptied before they are rebuilt.
            holder.order_item_container.removeAllViews();
            com.alibaba.fastjson.JSONObject config = obj.getJSONObject("config");
            com.alibaba.fastjson.JSONObject matter = obj.getJSONObject("matter");
            // These lookups run for every row, so each record needs a "matter" object with a
            // "config" object inside it.
            com.alibaba.fastjson.JSONObject matter_config = matter.getJSONObject("config");
            JSONArray task_list = obj.getJSONArray("task_list");

            holder.tv_order_delete_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletion only happens after confirmation; the negative button just closes
                    // the dialog.
                    new AlertDialog.Builder(AdminSplashListActivity.this).setTitle("删除操作").setMessage("确定要删除该开屏广告吗?").setIcon(R.mipmap.ic_launcher).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                delete_order(order_id);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create().show();
                }
            });

            // The up/down button is shown only when the record has tasks. Without tasks the method
            // returns here, so no config sub-rows are built for that record.
            holder.tv_order_stop_btn.setVisibility(task_list.size()>0?View.VISIBLE:View.GONE);
            if (task_list.size()<=0){
                return view;
            }

            // Only the first task drives the button: task status 2 gets one label, and any other
            // status gets the other label.
            com.alibaba.fastjson.JSONObject task = (com.alibaba.fastjson.JSONObject) task_list.get(0);
            int task_status = task.getIntValue("status");
            if (task_status==2){
                holder.tv_order_stop_btn.setText("上架");
            }else{
                holder.tv_order_stop_btn.setText("下架");
            }

            holder.tv_order_stop_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirming sends the first task's id, not the record's id, to toggleUpDown.
                    new AlertDialog.Builder(AdminSplashListActivity.this).setTitle("上下架操作").setMessage("确定要对该广告操作吗?").setIcon(R.mipmap.ic_launcher).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                toggleUpDown(task.getIntValue("id"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create().show();

                }
            });

            // One sub-row per config entry whose value is non-null, non-empty and non-zero. For
            // example, {"view_num":10,"like_num":0} yields a single row. Each value must parse as
            // an integer, or Integer.parseInt throws.
            for (Map.Entry<String,Object> entry: config.entrySet()) {

                if (entry.getValue()==null){
                    continue;
                }

                if (TextUtils.isEmpty(entry.getValue()+"")){
                    continue;
                }

                if (Integer.parseInt(entry.getValue()+"")==0){
                    continue;
                }

                View item_view = View.inflate(MyApplication.getContext(), R.layout.admin_splash_item, null);
                TextView tv_look_btn = item_view.findViewById(R.id.tv_look_btn);
                TextView tv_done_num = item_view.findViewById(R.id.tv_done_num);
                ImageView iv_item_img = item_view.findViewById(R.id.iv_item_img);
                TextView tv_item_title = item_view.findViewById(R.id.tv_item_title);
                TextView tv_item_count = item_view.findViewById(R.id.tv_item_count);

                String title = "";
                String count = "";

                // Each known quantity key is paired with its own check key (view_num with
                // need_view, comment_num with need_comment and so on) plus an icon and a title. An
                // unknown key still adds a row with empty title and count.
                if ("view_num".equals(entry.getKey())){
                    iv_item_img.setImageResource(R.drawable.zhenrenwanbo);
                    title = "开屏广告";
                    count = "数量："+entry.getValue()+"个";
                    int done = check("need_view", task_list, "开屏广告", tv_look_btn);
                    // The thumbnail is loaded from matter.config.file_path appended to a fixed
                    // media host, and a click shows the same image in the full-screen photo_view.
                    Glide.with(MyApplication.getContext()).load("https://media.example"+matter_config.getString("file_path")).into(iv_item_img);
                    iv_item_img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            photo_view.setVisibility(View.VISIBLE);
                            Glide.with(MyApplication.getContext()).load("https://media.example"+matter_config.getString("file_path")).into(photo_view);
                        }
                    });
                    // item_view is freshly inflated, so when done is 0 the done label keeps its
                    // layout default.
                    if (done!=0){
                        tv_done_num.setText("已完成："+done);
                    }

                }else if ("comment_num".equals(entry.getKey())){
                    iv_item_img.setImageResource(R.drawable.zhenrenpinglun);
                    title = "真人评论（带截图）";
                    count = "数量："+entry.getValue()+"个";
                    int done = check("need_comment", task_list, "真人评论（带截图）", tv_look_btn);
                    if (done!=0){
                        tv_done_num.setText("已完成："+done);
                    }

                }else if ("like_num".equals(entry.getKey())){
                    iv_item_img.setImageResource(R.drawable.zhenrendianzan);
                    title = "真人点赞（带截图）";
                    count = "数量："+entry.getValue()+"个";
                    int done = check("need_like", task_list, "真人点赞（带截图）", tv_look_btn);
                    if (done!=0){
                        tv_done_num.setText("已完成："+done);
                    }

                }else if ("trans_num".equals(entry.getKey())){
                    iv_item_img.setImageResource(R.drawable.zhenrenzhuanfa);
                    title = "真人转发（带截图）";
                    count = "数量："+entry.getValue()+"个";
                    int done = check("need_trans", task_list, "真人转发（带截图）", tv_look_btn);
                    if (done!=0){
                        tv_done_num.setText("已完成："+done);
                    }

                }else if ("focus_num".equals(entry.getKey())){
                    iv_item_img.setImageResource(R.drawable.zhenrenfensi);
                    title = "真人关注（带截图）";
                    count = "数量："+entry.getValue()+"个";
                    int done = check("need_focus", task_list, "真人关注（带截图）", tv_look_btn);
                    if (done!=0){
                        tv_done_num.setText("已完成："+done);
                    }
                }

                tv_item_title.setText(title);
                tv_item_count.setText(count);

                holder.order_item_container.addView(item_view);

            }

            return view;
        }

        /**
         * Caches the row's child views; bindView must run once on a newly inflated row before the
         * holder is stored in its tag.
         */
        class ViewHolder {
            public TextView tv_order_sn;
            public LinearLayout order_item_container;
            public TextView tv_order_createtime;
            public TextView tv_order_detail_btn;
            public TextView tv_user_name;
            public TextView tv_order_price;
            public TextView tv_task_name;
            public TextView tv_status;
            public TextView tv_order_stop_btn;
            public TextView tv_order_delete_btn;

            public void bindView(View view) {
                tv_order_sn = (TextView) view.findViewById(R.id.tv_order_sn);
                order_item_container = (LinearLayout) view.findViewById(R.id.order_item_container);
                tv_order_createtime = (TextView) view.findViewById(R.id.tv_order_createtime);
                tv_order_detail_btn = (TextView) view.findViewById(R.id.tv_order_detail_btn);
                tv_user_name = (TextView) view.findViewById(R.id.tv_user_name);
                tv_order_price = (TextView) view.findViewById(R.id.tv_order_price);
                tv_task_name = (TextView) view.findViewById(R.id.tv_task_name);
                tv_status = (TextView) view.findViewById(R.id.tv_status);
                tv_order_stop_btn = (TextView) view.findViewById(R.id.tv_order_stop_btn);
                tv_order_delete_btn = (TextView) view.findViewById(R.id.tv_order_delete_btn);
            }

        }
    }
}
