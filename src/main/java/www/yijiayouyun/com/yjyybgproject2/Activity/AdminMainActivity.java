/*
 * Displays one of several admin lists fetched page by page from the server, along with the row
 * actions an admin can take on each entry. The int "type" intent extra, held in mType, is fixed
 * for the activity's lifetime. onCreate uses it to pick the title, the column labels and the
 * adapter. requestData uses it to pick the endpoint and the filters. requestData fills mArrayList,
 * which both adapters read directly, and the page and loadmore fields carry the paging state
 * between requests. Each row action posts an id with the admin token, and most of them call init
 * on success so the list reloads from page 1.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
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
import com.liaoinstan.springview.container.DefaultFooter;
import com.liaoinstan.springview.container.DefaultHeader;
import com.liaoinstan.springview.widget.SpringView;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import www.yijiayouyun.com.yjyybgproject2.Base.BaseActivity;
import www.yijiayouyun.com.yjyybgproject2.Base.MyApplication;
import www.yijiayouyun.com.yjyybgproject2.Dialog.AdminPwdDialog;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.MathUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.StringUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.ToastUtil;

/**
 * tv_nav_title and tv_nav_right are not declared here; they come from BaseActivity, and onCreate
 * sets their text and click handling depending on mType.
 */
public class AdminMainActivity extends BaseActivity
{
    private ListView             mListView;
    private TextView             search_btn;
    private EditText             ed_keyword;
    private SpringView           springView;
    /**
     * Single row store shared by OrderAdapter and ListAdapter. It holds the fastjson JSONObject
     * elements copied out of each response's "data" array, and both adapters cast every element
     * back to that type. Only a page-1 response clears it; later pages append to it.
     */
    private ArrayList<Object>    mArrayList = new ArrayList<Object>();
    /**
     * Selects the screen variant; defaults to 0 when the intent carries no "type" extra. The
     * values 1 to 6, 8 and 9 each have a branch in onCreate, requestData and ListAdapter.getView,
     * and 4 is the only value that uses OrderAdapter.
     */
    int          mType = 0;
    /**
     * One-based page number sent in every list request. onLoadmore raises it before calling
     * requestData, and both failure paths lower it again so the next pull asks for the same page.
     */
    int          page  = 1;
    /**
     * Gate for the pull-up footer. It is cleared when a page comes back shorter than the request
     * limit of 20, and only init sets it back to true.
     */
    boolean      loadmore         = true;
    private TextView             left_text;
    private TextView             middle_text;
    private LinearLayout         order_section;
    private LinearLayout         title_section;
    private TextView             right_text;
    /**
     * Exactly one of these two adapters is created, depending on mType, and each is notified by
     * requestData when mArrayList changes.
     */
    private ListAdapter          mListAdapter;
    private OrderAdapter         mOrderAdapter;
    /**
     * Used only on the order screen (type 4): the checked button decides which "status" value
     * requestData sends, and changing the selection restarts from page 1.
     */
    private RadioGroup           rg_status;
    private RadioButton          rb_1;
    private RadioButton          rb_2;
    private RadioButton          rb_3;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        // The content view is attached before super.onCreate runs, so BaseActivity's onCreate
        // already sees this layout when it executes.
        setContentView(R.layout.activity_admin_main);
        super.onCreate(savedInstanceState);
        rb_1 = (RadioButton) findViewById(R.id.rb_1);
        rb_2 = (RadioButton) findViewById(R.id.rb_2);
        rb_3 = (RadioButton) findViewById(R.id.rb_3);

        rg_status = (RadioGroup) findViewById(R.id.rg_status);

        order_section = (LinearLayout) findViewById(R.id.order_section);
        title_section = (LinearLayout) findViewById(R.id.title_section);
        left_text = (TextView) findViewById(R.id.left_text);
        middle_text = (TextView) findViewById(R.id.middle_text);
        right_text = (TextView) findViewById(R.id.right_text);

        ed_keyword = (EditText)  findViewById(R.id.ed_keyword);
        search_btn = (TextView)  findViewById(R.id.search_btn);

        mListView = (ListView)   findViewById(R.id.listview);
        // Falls back to 0 when the extra is absent. The value must be read before the branches
        // below and before the first requestData call, since both depend on it.
        mType = getIntent().getIntExtra("type",0);
        // This activity can start another instance of itself with a "keyword" extra (a parent's
        // mobile, an operator's mobile or an application code). Prefilling the search box here
        // means the first request is already filtered by it.
        String keyword = getIntent().getStringExtra("keyword");
        if(!TextUtils.isEmpty(keyword)){
            ed_keyword.setText(keyword);
        }

        // Pull-down calls init (back to page 1). Pull-up loads the next page only while loadmore
        // is true. Once a short page turns loadmore off, the footer is also disabled, so further
        // pulls do nothing until init runs.
        springView  = (SpringView) findViewById(R.id.springView);
        springView.setHeader(new DefaultHeader(MyApplication.getContext()));
        springView.setFooter(new DefaultFooter(MyApplication.getContext()));
        springView.setListener(new SpringView.OnFreshListener(){
            @Override
            public void onRefresh(){init();}
            @Override
            public void onLoadmore(){ if(loadmore){page++;try{requestData();}catch(JSONException e){e.printStackTrace();}}}
        });

        // Searching goes through init rather than requestData, so a new keyword always starts at
        // page 1 and replaces the rows instead of appending to them.
        search_btn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){init();}
        });

        // Every non-order type uses ListAdapter with the same three-column header. Only the labels
        // differ here, and ListAdapter.getView fills and wires each row according to mType.
        if(mType == 1){
            tv_nav_title.setText("用户管理");
            left_text.setText("用户昵称");
            middle_text.setText("手机号");
            right_text.setText("转代理");
            mListAdapter = new ListAdapter();
            mListView.setAdapter(mListAdapter);
        }else if(mType == 2){
            tv_nav_title.setText("代理管理");
            left_text.setText("用户昵称");
            middle_text.setText("手机号");
            right_text.setText("操作");
            mListAdapter = new ListAdapter();
            mListView.setAdapter(mListAdapter);
        }else if(mType == 3){
            tv_nav_title.setText("提现管理");
            left_text.setText("用户昵称");
            middle_text.setText("提现金额");
            right_text.setText("打款操作");
            mListAdapter = new ListAdapter();
            mListView.setAdapter(mListAdapter);
        }else if(mType == 4){
            tv_nav_title.setText("订单管理");
            tv_nav_right.setText("停止第三方广告");
            tv_nav_right.setTextColor(Color.BLACK);
            tv_nav_right.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    new AlertDialog.Builder(AdminMainActivity.this)
                            .setTitle("第三方广告操作")
                            .setMessage("确定停止第三方广告吗?")
                            .setIcon(R.mipmap.ic_launcher)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    try
                                    {
                                        stopThird(1);
                                    }
                                    catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .setNegativeButton("取消",new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                }
                            }).create().show();
                }
            });
            // The order layout replaces the three-column header. Selecting another status radio
            // button calls init, so the list restarts at page 1 with the new "status" filter.
            order_section.setVisibility(View.VISIBLE);
            title_section.setVisibility(View.GONE);
            rg_status.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId)
                {
                    init();
                }
            });
            mOrderAdapter = new OrderAdapter();
            mListView.setAdapter(mOrderAdapter);
        }else if(mType == 5){
            tv_nav_title.setText("运营管理");
            left_text.setText("用户昵称");
            middle_text.setText("手机号");
            right_text.setText("操作");
            mListAdapter = new ListAdapter();
            mListView.setAdapter(mListAdapter);
        }else if(mType == 6){
            tv_nav_title.setText("运营申请列表");
            left_text.setText("用户昵称");
            middle_text.setText("手机号");
            right_text.setText("操作");
            mListAdapter = new ListAdapter();
            mListView.setAdapter(mListAdapter);
        }else if(mType == 8){
            tv_nav_title.setText("虚拟列表");
            left_text.setText("用户昵称");
            middle_text.setText("手机号");
            right_text.setText("操作");
            mListAdapter = new ListAdapter();
            mListView.setAdapter(mListAdapter);
        }else if(mType == 9){
            tv_nav_title.setText("广告申请列表");
            left_text.setText("用户昵称");
            middle_text.setText("手机号");
            right_text.setText("操作");
            mListAdapter = new ListAdapter();
            mListView.setAdapter(mListAdapter);
        }
        // The first load runs after the adapter is attached, so the response handler always has an
        // adapter to notify for the handled types.
        try{requestData();}catch(JSONException e){e.printStackTrace();}
    }


    /**
     * Resets paging before reloading. The footer has to be re-enabled because an earlier short
     * page may have switched it off, and page 1 makes the response replace mArrayList instead of
     * appending to it.
     */
    public void init()
    {
        springView.setEnableFooter(true);
        loadmore = true;
        page = 1;
        try{requestData();}catch(JSONException e){e.printStackTrace();}
    }


    /**
     * Builds the list request from the current page, the fixed limit of 20 and the search box
     * text, then adds type-specific filters and an endpoint. It posts the request and merges the
     * result into mArrayList. The keyword is read from the EditText at send time, so a load-more
     * sends whatever the box currently holds, even if the search button was not pressed after
     * editing.
     */
    public void requestData() throws JSONException
    {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("page", page);
        // The limit must stay equal to the 20 used in the size checks in onResponse. Otherwise
        // end-of-list detection would trigger too early or never.
        jsonObject.put("limit", 20);
        if(!TextUtils.isEmpty(ed_keyword.getText().toString()))
        {
            jsonObject.put("keyword", ed_keyword.getText().toString());
        }
        // Each type 1 to 6, 8 and 9 replaces this empty default with its own list endpoint. Types
        // 3 and 4 also add a "status" filter.
        String url = "";
        if(mType == 1)
        {
            url = "https://admin.api.example/v1/user/list";
        }
        else if(mType == 2)
        {
            url = "https://admin.api.example/v1/agent/list";
        }
        else if(mType == 3)
        {
            // The withdrawal list is always requested with status 1 and is served from a different
            // host than the other lists.
            jsonObject.put("status", 1);
            url = "https://user.api.example/v1/admin/take/cash/list";
        }
        else if(mType == 4)
        {
            // The status is taken from whichever of the three radio buttons is checked. If none is
            // checked, no "status" key is sent at all.
            if(rb_1.isChecked()){
                jsonObject.put("status", 1);
            }else if(rb_2.isChecked()){
                jsonObject.put("status", 2);
            }else if(rb_3.isChecked()){
                jsonObject.put("status", 3);
            }
            url = "https://admin.api.example/v1/trade/list";
        }
        else if(mType == 5)
        {
            url = "https://admin.api.example/v1/operator/list";
        }
        else if(mType==6){
            url = "https://admin.api.example/v1/operator/apply/list";
        }else if(mType==8){
            url = "https://admin.api.example/v1/user/bigban/list";
        }else if(mType==9){
            url = "https://admin.api.example/v1/ad/apply/list";
        }
        // All list requests share the "admin_list" tag and send the admin token from
        // StringUtils.getAdminToken(true) as the Authorization header.
        AndroidNetworking.post(url).addJSONObjectBody(jsonObject)
                .addHeaders("Authorization", StringUtils.getAdminToken(true))
                .setTag("admin_list").setPriority(Priority.MEDIUM).build()
                .getAsJSONObject(new JSONObjectRequestListener()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        Log.d("admin_list",response.toString());
                        // The refresh and load-more indicators are stopped before the body is
                        // inspected, so they finish on both success and server-reported failure.
                        springView.onFinishFreshAndLoad();
                        // The org.json response is parsed again with fastjson. Its getIntValue
                        // returns 0 for a missing "code", which then falls into the failure
                        // branch. Its JSONArray is a List, so addAll below can copy the rows
                        // straight into mArrayList.
                        com.alibaba.fastjson.JSONObject respJsonObject = com.alibaba.fastjson.JSONObject.parseObject(response.toString());
                        if(respJsonObject.getIntValue("code")==200)
                        {
                            int count              = respJsonObject.getIntValue("count");
                            // The two branches are identical except for the adapter they notify:
                            // ListAdapter for every type except 4, OrderAdapter for type 4.
                            if(mType!=4){
                                if(respJsonObject.get("data")!=null){
                                    JSONArray resultArray  = respJsonObject.getJSONArray("data");
                                    // A page with fewer rows than the limit is treated as the last
                                    // one. For example, 20 rows keep loadmore on and 13 rows turn
                                    // it off. With exactly 40 matches, page 3 comes back empty and
                                    // switches the footer off without changing the list.
                                    if(resultArray.size()<20){
                                        loadmore = false;
                                        springView.setEnableFooter(false);
                                    }
                                    // Page 1 replaces the content (initial load, refresh, search
                                    // or filter change); any later page appends to it.
                                    if(page==1){
                                        mArrayList.clear();
                                    }
                                    mArrayList.addAll(resultArray);
                                    mListAdapter.notifyDataSetChanged();
                                }else{
                                    if(page==1){
                                        mArrayList.clear();
                                        mListAdapter.notifyDataSetChanged();
                                    }
                                }
                            }else{
                                // Same paging rules as the branch above, but the rows are order
                                // objects rendered by OrderAdapter.
                                if(respJsonObject.get("data")!=null){
                                    JSONArray resultArray  = respJsonObject.getJSONArray("data");
                                    if(resultArray.size()<20){
                                        loadmore = false;
                                        springView.setEnableFooter(false);
                                    }
                                    if(page==1){
                                        mArrayList.clear();
                                    }
                                    mArrayList.addAll(resultArray);
                                    mOrderAdapter.notifyDataSetChanged();
                                }else{
                                    if(page==1){
                                        mArrayList.clear();
                                        mOrderAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                        else
                        {
                            // On a non-200 code, page is rolled back so the next load-more asks
                            // for the same page again, and the server's "msg" is shown. On page 1
                            // the counter stays at 1.
                            if(page>1){page--;}
                            ToastUtil.show(MyApplication.getContext(), respJsonObject.getString("msg"));
                        }
                    }
                    @Override
                    public void onError(ANError error)
                    {
                        // Network or parse errors get the same indicator stop and page rollback as
                        // a server failure, but show no message to the user.
                        springView.onFinishFreshAndLoad();
                        if(page>1){page--;}
                    }
                });
    }


    /**
     * Posts a single id to the third-party ad status endpoint. The only caller passes 1. The
     * result is reported by toast and the list is not reloaded; errors are ignored.
     */
    public void stopThird(int id) throws JSONException
    {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        AndroidNetworking.post("https://admin.api.example/v1/thirdad/status/toggle").addJSONObjectBody(jsonObject)
                .addHeaders("Authorization", StringUtils.getAdminToken(true)).setTag("change_user").setPriority(Priority.MEDIUM)
                .build().getAsJSONObject(new JSONObjectRequestListener()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        Log.d("admin_action",response.toString());
                        com.alibaba.fastjson.JSONObject respJson = com.alibaba.fastjson.JSONObject.parseObject(response.toString());
                        if(respJson.getIntValue("code")==200){
                            ToastUtil.show(MyApplication.getContext(),"设置成功");
                        }else{
                            ToastUtil.show(MyApplication.getContext(),respJson.getString("msg"));
                        }
                    }
                    @Override
                    public void onError(ANError anError)
                    {}
                });
    }

    /**
     * Sends the order id to the run-status endpoint. On success, init reloads page 1 so each row's
     * button shows the new run_status label ("停止" for 1, "运行" for 2). The same request is sent
     * whichever label was shown.
     */
    public void stopOrder(int id) throws JSONException
    {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        AndroidNetworking.post("https://admin.api.example/v1/trade/run/status/toggle").addJSONObjectBody(jsonObject)
                .addHeaders("Authorization", StringUtils.getAdminToken(true)).setTag("change_user").setPriority(Priority.MEDIUM)
                .build().getAsJSONObject(new JSONObjectRequestListener()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        Log.d("admin_action",response.toString());
                        com.alibaba.fastjson.JSONObject respJson = com.alibaba.fastjson.JSONObject.parseObject(response.toString());
                        if(respJson.getIntValue("code")==200){
                            ToastUtil.show(MyApplication.getContext(),"设置成功");
                            init();
                        }else{
                            ToastUtil.show(MyApplication.getContext(),respJson.getString("msg"));
                        }
                    }
                    @Override
                    public void onError(ANError anError)
                    {}
                });
    }


    /**
     * user_id must be a decimal integer string: Integer.parseInt throws NumberFormatException for
     * anything else, including the text "null" produced when a row lacks "id". The request fetches
     * tokens for that user with the admin token, and the response switches the app to that user.
     */
    public void changeUserReq(String user_id) throws JSONException
    {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id",Integer.parseInt(user_id));
        AndroidNetworking.post("https://admin.api.example/v1/user/token/fetch").addJSONObjectBody(jsonObject)
                .addHeaders("Authorization", StringUtils.getAdminToken(true)).setTag("change_user").setPriority(Priority.MEDIUM)
                .build().getAsJSONObject(new JSONObjectRequestListener()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        // Only a fixed message is logged here, not the response body, because the
                        // body carries the fetched user's tokens.
                        Log.d("change_user","token fetch response received");
                        com.alibaba.fastjson.JSONObject respJson = com.alibaba.fastjson.JSONObject.parseObject(response.toString());
                        if(respJson.getIntValue("code")==200){
                            // On success the returned access token replaces the one held by
                            // MyApplication, and MineActivity is opened. Any request that later
                            // reads the token through MyApplication then acts as the fetched user.
                            com.alibaba.fastjson.JSONObject dataJson = respJson.getJSONObject("data");
                            String access_token  = dataJson.getString("access_token");
                            String refresh_token = dataJson.getString("refresh_token");
                            MyApplication.setAccessToken(access_token);
                            ToastUtil.show(MyApplication.getContext(),"用户切换成功");
                            Intent intent = new Intent(MyApplication.getContext(), MineActivity.class);
                            startActivity(intent);
                        }else{
                            ToastUtil.show(MyApplication.getContext(),respJson.getString("msg"));
                        }
                    }
                    @Override
                    public void onError(ANError anError)
                    {}
                });
    }


    /**
     * Handles a withdrawal record: status, password and memo all come from AdminPwdDialog's
     * callback, and pay_type is fixed at 1. On success, init reloads the type 3 list from page 1.
     */
    public void reqPayCash(int id, int status, String password, String adminMemo) throws JSONException
    {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("status",status);
        jsonObject.put("pay_type", 1);
        jsonObject.put("admin_memo", adminMemo);
        jsonObject.put("password", password);
        AndroidNetworking.post("https://admin.api.example/v1/take/cash/deal").addJSONObjectBody(jsonObject)
                .addHeaders("Authorization", StringUtils.getAdminToken(true)).setTag("admin_to_agent").setPriority(Priority.MEDIUM)
                .build().getAsJSONObject(new JSONObjectRequestListener()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        Log.d("admin_to_agent",response.toString());
                        com.alibaba.fastjson.JSONObject respJson = com.alibaba.fastjson.JSONObject.parseObject(response.toString());
                        if(respJson.getIntValue("code")==200){
                            ToastUtil.show(MyApplication.getContext(),"操作成功");
                            init();
                        }else{
                            ToastUtil.show(MyApplication.getContext(),respJson.getString("msg"));
                        }
                    }
                    @Override
                    public void onError(ANError anError)
                    {}
                });
    }




    /**
     * Renders type 4 rows. Each element of mArrayList is an order object with nested "user",
     * "config", "task_list" and "matter" objects, and every row rebuilds its dynamic task-item
     * rows from scratch.
     */
    class OrderAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            // Reads the shared list directly, so requestData must call notifyDataSetChanged after
            // every change to mArrayList. Without that, the ListView could request positions that
            // no longer exist.
            return mArrayList.size();
        }


        @Override
        public Object getItem(int position)
        {
            return mArrayList.get(position);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parentView)
        {
            ViewHolder holder;
            // Standard view recycling: a new cell is inflated and its views are looked up once,
            // then reused through the tag on later calls.
            if(convertView == null)
            {
                holder = new ViewHolder();
                convertView = View.inflate(MyApplication.getContext(), R.layout.admin_order_cell, null);
                holder.bindView(convertView);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            // The cast holds because requestData fills mArrayList only with elements of a fastjson
            // JSONArray, which are fastjson JSONObjects.
            final com.alibaba.fastjson.JSONObject jsonObject = (com.alibaba.fastjson.JSONObject) mArrayList.get(position);


            // Copied into a final local so the confirm dialog's listener, created later, sends the
            // id of the row that was bound, not the one a recycled view shows afterwards.
            final int order_id = jsonObject.getIntValue("id");
            // Opens matter.config.scheme_path with ACTION_VIEW. NEW_TASK|CLEAR_TASK start the
            // target in a fresh task. The nested objects are read at click time, not at bind time.
            holder.tv_order_detail_btn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Uri uri = Uri.parse(jsonObject.getJSONObject("matter").getJSONObject("config").getString("scheme_path"));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            });

            holder.tv_task_name.setText(jsonObject.getString("name"));
            // Status 1, 2 and 3 map to three fixed labels. Any other value leaves whatever text
            // the recycled view last showed.
            int status = jsonObject.getIntValue("status");
            if(status==1){
                holder.tv_status.setText("待支付");
            }else if(status==2){
                holder.tv_status.setText("待完成");
            }else if(status==3){
                holder.tv_status.setText("已完成");
            }
            // run_status 1 labels the button "停止" and 2 labels it "运行". stopOrder reloads the list
            // after a change, so this label is refreshed from the server.
            int run_status = jsonObject.getIntValue("run_status");
            if(run_status==1){
                holder.tv_order_stop_btn.setText("停止");
            }else if(run_status==2){
                holder.tv_order_stop_btn.setText("运行");
            }
            // Shows the owner's nickname and id. Tapping the name switches into that user through
            // changeUserReq.
            final com.alibaba.fastjson.JSONObject user = jsonObject.getJSONObject("user");
            holder.tv_user_name.setText(user.getString("wx_nick_name")+"(ID:"+user.getIntValue("id")+")");
            holder.tv_user_name.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        changeUserReq(""+user.getIntValue("id"));
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            });
            // Every tap asks for confirmation first. Only the positive button sends stopOrder with
            // the id captured for this row; the negative button just closes the dialog.
            holder.tv_order_stop_btn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    new AlertDialog.Builder(AdminMainActivity.this)
                            .setTitle("订单停止操作")
                            .setMessage("确定要停止该订单吗?")
                            .setIcon(R.mipmap.ic_launcher)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    try
                                    {
                                        stopOrder(order_id);
                                    }
                                    catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }

                            })
                            .setNegativeButton("取消",new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                }
                            }).create().show();
                }
            });
            // Opens the order detail screen with the row's id and is_admin set to 1.
            holder.tv_order_look_btn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    int   id = jsonObject.getIntValue("id");
                    Intent i = new Intent(MyApplication.getContext(), OrderDetailActivity.class);
                    i.putExtra("order_id", id);
                    i.putExtra("is_admin", 1);
                    AdminMainActivity.this.startActivity(i);
                }
            });
            // total_pay and create_time are read as ints and handed to StringUtils.priceText and
            // MathUtils.timeStamp2Date for formatting.
            holder.tv_order_price.setText("¥"+StringUtils.priceText(jsonObject.getIntValue("total_pay")));
            holder.tv_order_sn.setText("订单编号："+jsonObject.getString("sn"));
            holder.tv_order_createtime.setText("下单时间："+MathUtils.timeStamp2Date(""+jsonObject.getIntValue("create_time"),null));
            // The container must be emptied first: a recycled cell still holds the item views of
            // the order it showed before, and without this they would pile up.
            holder.order_item_container.removeAllViews();
            com.alibaba.fastjson.JSONObject config = jsonObject.getJSONObject("config");
            final JSONArray task_list = jsonObject.getJSONArray("task_list");
            // Each config entry whose value is non-null and parses to a non-zero int becomes one
            // item row. For example, {"view_num": 100, "like_num": 0} yields one row showing
            // "数量：100个". Every value has to be an integer or an integer string, because
            // Integer.parseInt throws on anything else.
            for(Map.Entry<String, Object> entry : config.entrySet())
            {
                Object value = entry.getValue();
                if(value != null)
                {
                    if ( !TextUtils.isEmpty("" + value) && Integer.parseInt("" + value) != 0)
                    {
                        View   view = View.inflate(MyApplication.getContext(), R.layout.admin_order_item, null);
                        final TextView  tv_look_btn = (TextView) view.findViewById(R.id.tv_look_btn);
                        ImageView iv_item_img = (ImageView) view.findViewById(R.id.iv_item_img);
                        TextView  tv_done_num = (TextView) view.findViewById(R.id.tv_done_num);
                        TextView  tv_item_title  = (TextView) view.findViewById(R.id.tv_item_title);
                        TextView  tv_item_count    = (TextView) view.findViewById(R.id.tv_item_count);
                        String title = "";
                        String tv_count = "";
                        // Each of the five known keys picks an icon, a title and the task-config
                        // key that check looks for, e.g. "view_num" uses "need_view". A key
                        // outside these five still adds a row, with empty title and count.
                        if("view_num".equals(entry.getKey()))
                        {
                            iv_item_img.setImageResource(R.drawable.zhenrenwanbo);
                            title = "真人完播（带截图）";
                            tv_count = "数量："+entry.getValue()+"个";
                            // check also binds tv_look_btn to the matching task's detail screen.
                            // The done count is shown only when it is non-zero; otherwise the
                            // freshly inflated view keeps its layout text.
                            int cnum = check("need_view",task_list,"真人完播（带截图）",tv_look_btn);
                            if(cnum!=0){
                                tv_done_num.setText("已完成："+cnum);
                            }
                        }
                        else if("comment_num".equals(entry.getKey()))
                        {
                            iv_item_img.setImageResource(R.drawable.zhenrenpinglun);
                            title = "真人评论（带截图）";
                            tv_count = "数量："+entry.getValue()+"个";
                            int cnum = check("need_comment",task_list,"真人评论（带截图）",tv_look_btn);
                            if(cnum!=0){
                                tv_done_num.setText("已完成："+cnum);
                            }
                        }
                        else if("like_num".equals(entry.getKey()))
                        {
                            iv_item_img.setImageResource(R.drawable.zhenrendianzan);
                            title = "真人点赞（带截图）";
                            tv_count = "数量："+entry.getValue()+"个";
                            int cnum = check("need_like",task_list,"真人点赞（带截图）",tv_look_btn);
                            if(cnum!=0){
                                tv_done_num.setText("已完成："+cnum);
                            }
                        }
                        else if("trans_num".equals(entry.getKey()))
                        {
                            iv_item_img.setImageResource(R.drawable.zhenrenzhuanfa);
                            title = "真人转发（带截图）";
                            tv_count = "数量："+entry.getValue()+"个";
                            int cnum = check("need_trans",task_list,"真人转发（带截图）",tv_look_btn);
                            if(cnum!=0){
                                tv_done_num.setText("已完成："+cnum);
                            }
                        }
                        else if("focus_num".equals(entry.getKey()))
                        {
                            iv_item_img.setImageResource(R.drawable.zhenrenfensi);
                            title = "真人关注（带截图）";
                            tv_count = "数量："+entry.getValue()+"个";
                            int cnum = check("need_focus",task_list,"真人关注（带截图）",tv_look_btn);
                            if(cnum!=0){
                                tv_done_num.setText("已完成："+cnum);
                            }
                        }
                        // The item view is inflated per entry rather than recycled, so no state
                        // carries over between orders.
                        tv_item_title.setText(title);
                        tv_item_count.setText(tv_count);
                        holder.order_item_container.addView(view);
                    }
                }
            }
            return convertView;
        }


        @Override
        public long getItemId(int position)
        {
            return position;
        }


        /**
         * Caches the fixed child views of admin_order_cell. The per-item views in
         * order_item_container are not cached; they are rebuilt on every bind.
         */
        class ViewHolder
        {
            public TextView       tv_order_sn;
            public TextView       tv_user_name;
            public TextView       tv_order_createtime;
            public TextView       tv_order_price;
            public TextView       tv_order_detail_btn;
            public TextView       tv_status;
            public TextView       tv_order_look_btn;
            public TextView       tv_order_stop_btn;
            public TextView       tv_task_name;
            public LinearLayout   order_item_container;


            /**
             * Called once per inflated cell. The ids must exist in admin_order_cell, or the
             * corresponding field stays null and getView fails on first use.
             */
            public void bindView(View view)
            {
                tv_order_sn         = (TextView) view.findViewById(R.id.tv_order_sn);
                order_item_container= (LinearLayout) view.findViewById(R.id.order_item_container);
                tv_order_createtime = (TextView) view.findViewById(R.id.tv_order_createtime);
                tv_order_detail_btn = (TextView) view.findViewById(R.id.tv_order_detail_btn);
                tv_user_name        = (TextView) view.findViewById(R.id.tv_user_name);
                tv_order_price      = (TextView) view.findViewById(R.id.tv_order_price);
                tv_task_name        = (TextView) view.findViewById(R.id.tv_task_name);
                tv_status           = (TextView) view.findViewById(R.id.tv_status);
                tv_order_stop_btn   = (TextView) view.findViewById(R.id.tv_order_stop_btn);
                tv_order_look_btn   = (TextView) view.findViewById(R.id.tv_order_look_btn);
            }
        }

    }

    // Sums done counts of the tasks whose config enables the given key, and binds the detail button.
    private int check(final String need, JSONArray task_list, final String title, final TextView btnObj){
       // Total of done_num over the tasks in task_list whose config has the requested key set to
       // true. It is 0 when task_list is null or empty.
       int cnum = 0;
        if(task_list!=null&&task_list.size()>0){
            // Running total of do_num over the matching tasks. Each listener captures the value
            // reached so far, so the one bound last carries the sum over all matching tasks.
            int alllsum = 0;
            for (final Object o : task_list)
            {
                final com.alibaba.fastjson.JSONObject task_json = (com.alibaba.fastjson.JSONObject)o;
                com.alibaba.fastjson.JSONObject config = task_json.getJSONObject("config");
                Set<Map.Entry<String, Object>> entries = config.entrySet();
                for(Map.Entry<String,Object> entry: entries){
                    // Every value in a task's config is unboxed as a Boolean. A non-boolean value
                    // throws ClassCastException, and a null value throws NullPointerException when
                    // unboxed.
                    boolean isChecked = (Boolean) entry.getValue();

                    // When the entry's key equals the requested one and its value is true, that
                    // task's done_num and do_num are added. For example, need_view tasks with (do
                    // 50, done 10) and (do 30, done 5) give cnum 15 and alllsum 80.
                    if(need.equals(entry.getKey())){
                        if(isChecked){
                            cnum += task_json.getIntValue("done_num");
                            alllsum += task_json.getIntValue("do_num");
                        }
                    }else if(need.equals(entry.getKey())){
                        if(isChecked){
                            cnum += task_json.getIntValue("done_num");
                            alllsum += task_json.getIntValue("do_num");
                        }
                    }else if(need.equals(entry.getKey())){
                        if(isChecked){
                            cnum += task_json.getIntValue("done_num");
                            alllsum += task_json.getIntValue("do_num");
                        }
                    }else if(need.equals(entry.getKey())){
                        if(isChecked){
                            cnum += task_json.getIntValue("done_num");
                            alllsum += task_json.getIntValue("do_num");
                        }
                    }else if(need.equals(entry.getKey())){
                        if(isChecked){
                            cnum += task_json.getIntValue("done_num");
                            alllsum += task_json.getIntValue("do_num");
                        }
                    }
                }
                // getBooleanValue gives false for a missing key, so tasks that do not enable this
                // key bind no listener.
                if(!config.getBooleanValue(need)){
                    continue;
                }
                final int finalAlllsum = alllsum;
                // The button is rebound for each enabled task, so the listener that remains
                // belongs to the last enabled task in list order. In the example above it opens
                // that task with sum 80. If no task enables the key, the button has no listener at
                // all.
                btnObj.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The detail screen receives the task's id, the accumulated do_num total,
                        // the item title and an admin flag of 1.
                        Intent i = new Intent(MyApplication.getContext(), OrderTaskDetailActivity.class);
                        i.putExtra("task_id",task_json.getIntValue("id"));
                        i.putExtra("sum", finalAlllsum);
                        i.putExtra("title",title);
                        i.putExtra("is_admin",1);
                        AdminMainActivity.this.startActivity(i);
                    }
                });
            }
        }
        return cnum;
    }


    /**
     * Renders every list type except 4 from the admin_list_item layout. The fields each row needs
     * differ by mType: type 8 rows nest the user under "user", type 3 rows carry "user_id" and
     * "cash", and the other types hold the user's own fields at top level.
     */
    class ListAdapter extends BaseAdapter
    {

        @Override
        public int getCount()
        {
            return mArrayList.size();
        }


        @Override
        public Object getItem(int position)
        {
            return mArrayList.get(position);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parentView)
        {
            ViewHolder holder;
            // Because mType never changes within one activity, a recycled cell was always bound by
            // the same branch below. Only settings that depend on the row's data (roles, operator,
            // favourite flag) have to be reset on each bind.
            if (convertView == null)
            {
                holder = new ViewHolder();
                convertView = View.inflate(MyApplication.getContext(), R.layout.admin_list_item, null);
                holder.bindView(convertView);
                convertView.setTag(holder);
            } else
            {
                holder = (ViewHolder)convertView.getTag();
            }
            // Same cast as in OrderAdapter: every element comes from a fastjson JSONArray that
            // requestData added.
            final com.alibaba.fastjson.JSONObject jsonObject = (com.alibaba.fastjson.JSONObject) mArrayList.get(position);


            // User list: mobile, id, role actions, apprentice count, parent and creation time.
            // Tapping the id switches into that user, and tapping the parent's mobile searches for
            // the parent.
            if(mType==1)
            {
                holder.tv_mobile.setText(jsonObject.getString("mobile"));
                // Copies only the mobile number to the system clipboard and confirms it with a
                // toast.
                holder.tv_mobile.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        ClipboardManager cm = (ClipboardManager) AdminMainActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData mClipData  = ClipData.newPlainText("Label", jsonObject.getString("mobile"));
                        cm.setPrimaryClip(mClipData);
                        ToastUtil.show(MyApplication.getContext(), "手机号已复制");
                    }
                });
                // The virtual_setting button is shown on user rows and type 8 rows only, and opens
                // VirtutalSpeedActivity for this row's id.
                holder.virtual_setting.setVisibility(View.VISIBLE);
                holder.virtual_setting.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent i = new Intent(MyApplication.getContext(), VirtutalSpeedActivity.class);
                        i.putExtra("user_id",jsonObject.getIntValue("id"));
                        startActivity(i);
                    }
                });
                holder.tv_user_id.setText(jsonObject.getString("id"));
                holder.tv_user_id.setVisibility(View.VISIBLE);
                holder.tv_user_id.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        try
                        {
                            // The id is read as a string here and parsed back to an int in
                            // changeUserReq.
                            changeUserReq(""+jsonObject.getString("id"));
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
                // The second action slot is made visible for this type; the default labels below
                // are overwritten when the user already has the corresponding role.
                holder.action2_container.setVisibility(View.VISIBLE);
                JSONArray roles = jsonObject.getJSONArray("roles");
                String tv_action  = "转代理";
                String tv_action2 = "转运营";
                // Theme colour and listeners are set before the role checks, so a recycled cell
                // that was greyed out for another user becomes clickable again when this user
                // lacks the role.
                holder.tv_action.setTextColor(getResources().getColor(R.color.colorTheme));
                holder.tv_action.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        new AlertDialog.Builder(AdminMainActivity.this)
                                .setTitle("转代理操作")
                                .setMessage("确定要对该用户转代理吗?")
                                .setIcon(R.mipmap.ic_launcher)
                                .setPositiveButton("确定", new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        try
                                        {
                                            // Confirmed conversion calls reqToAgent, which reloads
                                            // the list on success so the row then shows the
                                            // greyed-out label.
                                            reqToAgent(jsonObject.getIntValue("id"));
                                        }
                                        catch (JSONException e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }

                                })
                                .setNegativeButton("取消",new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                    }
                                }).create().show();
                    }
                });
                holder.tv_action2.setTextColor(getResources().getColor(R.color.colorTheme));
                holder.tv_action2.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        new AlertDialog.Builder(AdminMainActivity.this)
                                .setTitle("转运营操作")
                                .setMessage("确定要对该用户转运营吗?")
                                .setIcon(R.mipmap.ic_launcher)
                                .setPositiveButton("确定", new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {

                                        try
                                        {
                                            // Confirmed conversion calls reqToYunying, which
                                            // reloads the list on success.
                                            reqToYunying(jsonObject.getIntValue("id"));
                                        }
                                        catch (JSONException e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }

                                })
                                .setNegativeButton("取消",new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                    }
                                }).create().show();
                    }
                });
                // roles is a fastjson array of Integers, so contains(2) matches the number 2. Role
                // 2 disables the first action and role 3 the second: the label changes, the colour
                // turns grey and the listener is removed.
                if(roles.contains(2)){
                    tv_action = "已代理";
                    holder.tv_action.setTextColor(getResources().getColor(R.color.grayText));
                    holder.tv_action.setOnClickListener(null);
                }
                if(roles.contains(3)){
                    tv_action2 = "已运营";
                    holder.tv_action2.setTextColor(getResources().getColor(R.color.grayText));
                    holder.tv_action2.setOnClickListener(null);
                }
                holder.tv_action.setText(tv_action);
                holder.tv_action2.setText(tv_action2);
                // dson_num is read with getIntValue, so a missing field shows as 0.
                holder.tv_son_num.setText("徒弟:"+jsonObject.getIntValue("dson_num"));
                // Tapping the parent's mobile opens a new instance of this activity as type 1,
                // searching for that mobile. Rows without a parent show empty text.
                final com.alibaba.fastjson.JSONObject parent = jsonObject.getJSONObject("parent");
                if(parent!=null){
                    holder.tv_pid.setText(parent.getString("mobile"));
                    holder.tv_pid.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            Intent intent = new Intent(AdminMainActivity.this, AdminMainActivity.class);
                            intent.putExtra("keyword",parent.getString("mobile"));
                            intent.putExtra("type",1);
                            startActivity(intent);
                        }
                    });
                }else{
                    holder.tv_pid.setText("");
                }
                // The user list shows the account's own create_time.
                holder.tv_son_create_time.setText(MathUtils.timeStamp2Date(""+jsonObject.getIntValue("create_time"),null));
            }
            else if(mType==2||mType==5||mType==6||mType==9)
            {
                holder.tv_mobile.setText(jsonObject.getString("mobile"));
                holder.tv_mobile.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        ClipboardManager cm = (ClipboardManager) AdminMainActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                        // The copied text joins name, mobile and formatted create_time with
                        // spaces, not just the mobile number.
                        ClipData mClipData  = ClipData.newPlainText("Label",jsonObject.getString("name")+" "+jsonObject.getString("mobile")+" "+MathUtils.timeStamp2Date(""+jsonObject.getIntValue("create_time"),null));
                        cm.setPrimaryClip(mClipData);
                        ToastUtil.show(MyApplication.getContext(),"手机号已复制");
                    }
                });
                holder.tv_user_id.setText(jsonObject.getString("id"));
                holder.tv_user_id.setVisibility(View.VISIBLE);
                holder.tv_user_id.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        try
                        {
                            changeUserReq(""+jsonObject.getString("id"));
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
                // The first action is hidden for all four types; only types 6 and 9 may show it
                // again, depending on "is_user_fav".
                holder.tv_action.setVisibility(View.GONE);
                if(mType==2)
                {
                    // Agent rows show the time the agent role was granted (agent_create_time), not
                    // the account creation time.
                    holder.tv_son_create_time.setText(MathUtils.timeStamp2Date(""+jsonObject.getIntValue("agent_create_time"),null));
                    holder.action2_container.setVisibility(View.VISIBLE);
                    holder.tv_action2.setText("转运营");
                    holder.tv_action2.setTextColor(getResources().getColor(R.color.colorTheme));
                    holder.tv_action2.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            new AlertDialog.Builder(AdminMainActivity.this)
                                    .setTitle("转运营操作")
                                    .setMessage("确定要对该用户转运营吗?")
                                    .setIcon(R.mipmap.ic_launcher)
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            try
                                            {
                                                reqToYunying(jsonObject.getIntValue("id"));
                                            }
                                            catch (JSONException e)
                                            {
                                                e.printStackTrace();
                                            }
                                        }

                                    })
                                    .setNegativeButton("取消",new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                        }
                                    }).create().show();
                        }
                    });
                    // Disables the conversion button when roles contains 3, the same rule as in
                    // the user list.
                    JSONArray roles = jsonObject.getJSONArray("roles");
                    if(roles.contains(3)){
                        holder.tv_action2.setText("已运营");
                        holder.tv_action2.setTextColor(getResources().getColor(R.color.grayText));
                        holder.tv_action2.setOnClickListener(null);
                    }
                }
                else if(mType==5)
                {
                    // Type 5 uses the second slot for removal: after confirmation delYunying sends
                    // this row's id and reloads the list on success.
                    holder.action2_container.setVisibility(View.VISIBLE);
                    holder.tv_action2.setText("删除");
                    holder.tv_action2.setTextColor(getResources().getColor(R.color.colorTheme));
                    holder.tv_action2.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            new AlertDialog.Builder(AdminMainActivity.this)
                                    .setTitle("运营删除")
                                    .setMessage("确定要删除该用户的运营角色吗?")
                                    .setIcon(R.mipmap.ic_launcher)
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            try
                                            {
                                                delYunying(jsonObject.getIntValue("id"));
                                            }
                                            catch (JSONException e)
                                            {
                                                e.printStackTrace();
                                            }
                                        }

                                    })
                                    .setNegativeButton("取消",new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                        }
                                    }).create().show();
                        }
                    });
                    // Type 5 rows show operator_create_time instead of the account creation time.
                    holder.tv_son_create_time.setText(MathUtils.timeStamp2Date(""+jsonObject.getIntValue("operator_create_time"),null));
                }
                else if(mType==6||mType==9)
                {
                    // A non-null "operator" object shows the has_yunying link, which searches the
                    // user list for that object's mobile. When the object is absent, the link is
                    // hidden so a recycled cell does not keep it.
                    Object operator = jsonObject.get("operator");
                    if(operator!=null){
                        final com.alibaba.fastjson.JSONObject apply_yunying_peer = (com.alibaba.fastjson.JSONObject)operator;
                        holder.has_yunying.setVisibility(View.VISIBLE);
                        holder.has_yunying.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                Intent intent = new Intent(AdminMainActivity.this, AdminMainActivity.class);
                                intent.putExtra("keyword",apply_yunying_peer.getString("mobile"));
                                intent.putExtra("type", 1);
                                startActivity(intent);
                            }
                        });
                    }else{
                        holder.has_yunying.setVisibility(View.GONE);
                    }
                    holder.tv_son_create_time.setText(MathUtils.timeStamp2Date(""+jsonObject.getIntValue("create_time"),null));
                    // A positive apply_count is appended after the id, so id 57 with apply_count 3
                    // shows "57     3次"; with 0 only the id is shown.
                    int apply_count = jsonObject.getIntValue("apply_count");
                    holder.tv_user_id.setText(jsonObject.getString("id")+"     "+(apply_count>0?apply_count+"次":""));
                    holder.tv_apply_name.setText(jsonObject.getString("name"));
                    // The "指定" action is hidden when is_user_fav is true and shown otherwise, so
                    // the setting is reapplied on every bind.
                    if(jsonObject.getBooleanValue("is_user_fav")){
                        holder.tv_action.setVisibility(View.GONE);
                    }else{
                        holder.tv_action.setVisibility(View.VISIBLE);
                    }
                    holder.tv_action.setText("指定");
                    holder.tv_action.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            try
                            {
                                // Sends two independent requests for the same id, with type 1 and
                                // type 2. Each reports its own result by toast, and the list is
                                // not reloaded.
                                requestAddUser(jsonObject.getIntValue("id"),1);
                                requestAddUser(jsonObject.getIntValue("id"),2);
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    });
                    holder.action2_container.setVisibility(View.VISIBLE);
                    holder.tv_action2.setText("转运营");
                    holder.tv_action2.setTextColor(getResources().getColor(R.color.colorTheme));
                    holder.tv_action2.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            new AlertDialog.Builder(AdminMainActivity.this)
                                    .setTitle("转运营操作")
                                    .setMessage("确定要对该用户转运营吗?")
                                    .setIcon(R.mipmap.ic_launcher)
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            try
                                            {
                                                reqToYunying(jsonObject.getIntValue("id"));
                                            }
                                            catch (JSONException e)
                                            {
                                                e.printStackTrace();
                                            }
                                        }

                                    })
                                    .setNegativeButton("取消",new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                        }
                                    }).create().show();
                        }
                    });
                    // Role 3 disables "转运营" on application rows exactly as on agent rows.
                    JSONArray roles = jsonObject.getJSONArray("roles");
                    if(roles.contains(3)){
                        holder.tv_action2.setText("已运营");
                        holder.tv_action2.setTextColor(getResources().getColor(R.color.grayText));
                        holder.tv_action2.setOnClickListener(null);
                    }

                    // Application rows for type 9 override the shared setup: they show
                    // update_time, hide the conversion button, and turn the first action into a
                    // label chosen by "type" (1 to 4) that searches the user list by the row's
                    // "code". Other "type" values keep the label "指定" set above.
                    if(mType==9){
                        holder.tv_son_create_time.setText(MathUtils.timeStamp2Date(""+jsonObject.getIntValue("update_time"),null));
                        holder.tv_action2.setVisibility(View.GONE);
                        int type = jsonObject.getIntValue("type");
                        if(type==3){
                            holder.tv_action.setText("销售申请");
                        }else if(type==2){
                            holder.tv_action.setText("合伙人申请");
                        }else if(type==1){
                            holder.tv_action.setText("开屏申请");
                        }else if(type==4){
                            holder.tv_action.setText("课程申请");
                        }
                        holder.tv_action.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                Intent intent = new Intent(AdminMainActivity.this, AdminMainActivity.class);
                                intent.putExtra("keyword",jsonObject.getString("code"));
                                intent.putExtra("type", 1);
                                startActivity(intent);
                            }
                        });
                    }
                }
                // The apprentice count and parent link are shared by types 2, 5, 6 and 9. The
                // parent link opens a type 1 search for the parent's mobile.
                holder.tv_son_num.setText("徒弟:"+jsonObject.getIntValue("dson_num"));
                final com.alibaba.fastjson.JSONObject parent = jsonObject.getJSONObject("parent");
                if(parent!=null){
                    holder.tv_pid.setText(parent.getString("mobile"));
                    holder.tv_pid.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            Intent intent = new Intent(AdminMainActivity.this, AdminMainActivity.class);
                            intent.putExtra("keyword",parent.getString("mobile"));
                            intent.putExtra("type", 1);
                            startActivity(intent);
                        }
                    });
                }else{
                    holder.tv_pid.setText("");
                }
            }
            else if(mType==3)
            {
                // Withdrawal rows show the applicant's mobile in the id column. Tapping it
                // switches into the user named by "user_id", not the record id.
                holder.tv_user_id.setText(jsonObject.getString("mobile"));
                holder.tv_user_id.setVisibility(View.VISIBLE);
                holder.tv_user_id.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        try
                        {
                            changeUserReq(""+jsonObject.getString("user_id"));
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
                // The middle column shows the amount from the "cash" field, formatted by
                // StringUtils.priceText.
                holder.tv_mobile.setText(StringUtils.priceText(jsonObject.getIntValue("cash")));
                int status = jsonObject.getIntValue("status");
                // Only records with status 1 get a pay handler. The dialog returns a status, a
                // password and a memo, and reqPayCash sends them with the record id.
                if(status==1){
                    holder.tv_action.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            final AdminPwdDialog adminPwdDialog = new AdminPwdDialog(AdminMainActivity.this, R.style.my_dialog);
                            adminPwdDialog.setClickListener(new AdminPwdDialog.OnClickListener()
                            {
                                @Override
                                public void finishBtnCallback(int status, String password, String admin_memo)
                                {
                                    try
                                    {
                                        reqPayCash(jsonObject.getIntValue("id"), status, password, admin_memo);
                                    }
                                    catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            adminPwdDialog.show();
                        }
                    });
                }
                // The second action is always shown greyed but stays clickable. After confirmation
                // it calls fenghao with the applicant's user_id.
                holder.tv_action.setText("打款");
                holder.action2_container.setVisibility(View.VISIBLE);
                holder.tv_action2.setText("封号");
                holder.tv_action2.setTextColor(getResources().getColor(R.color.grayText));
                holder.tv_action2.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        new AlertDialog.Builder(AdminMainActivity.this)
                                .setTitle("封号操作")
                                .setMessage("确定要对该用户进行封号吗?")
                                .setIcon(R.mipmap.ic_launcher)
                                .setPositiveButton("确定", new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        try
                                        {
                                            fenghao(jsonObject.getIntValue("user_id"));
                                        }
                                        catch (JSONException e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }

                                })
                                .setNegativeButton("取消",new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                    }
                                }).create().show();
                    }
                });

                holder.tv_son_create_time.setText(MathUtils.timeStamp2Date(""+jsonObject.getIntValue("create_time"),null));
            }
            // Applies to every ListAdapter type: the WeChat nickname is shown when present,
            // otherwise the "username" field. Type 8 replaces this just below.
            if(TextUtils.isEmpty(jsonObject.getString("wx_nick_name"))){
                holder.tv_son_name.setText(jsonObject.getString("username"));
            }else{
                holder.tv_son_name.setText(jsonObject.getString("wx_nick_name"));
            }

            // Type 8 rows nest the account under "user". The mobile, id, name, virtual setting and
            // delete action are all read from that inner object instead of the row.
            if(mType==8)
            {
                final com.alibaba.fastjson.JSONObject user = jsonObject.getJSONObject("user");
                holder.tv_mobile.setText(user.getString("mobile"));
                holder.tv_mobile.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        ClipboardManager cm = (ClipboardManager) AdminMainActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData mClipData  = ClipData.newPlainText("Label", user.getString("mobile"));
                        cm.setPrimaryClip(mClipData);
                        ToastUtil.show(MyApplication.getContext(), "手机号已复制");
                    }
                });
                holder.virtual_setting.setVisibility(View.VISIBLE);
                holder.virtual_setting.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent i = new Intent(MyApplication.getContext(), VirtutalSpeedActivity.class);
                        i.putExtra("user_id",user.getIntValue("id"));
                        startActivity(i);
                    }
                });
                holder.tv_user_id.setText(user.getString("id"));
                holder.tv_user_id.setVisibility(View.VISIBLE);
                holder.tv_user_id.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        try
                        {
                            changeUserReq(""+user.getString("id"));
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
                // For type 8 the name falls back to the user's "code" instead of "username".
                if(TextUtils.isEmpty(user.getString("wx_nick_name"))){
                    holder.tv_son_name.setText(user.getString("code"));
                }else{
                    holder.tv_son_name.setText(user.getString("wx_nick_name"));
                }
                // Delete asks for confirmation and then calls virtualDelete with the nested user's
                // id. A successful response reloads the list.
                holder.tv_action.setText("删除");
                holder.tv_action.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        new AlertDialog.Builder(AdminMainActivity.this)
                                .setTitle("删除操作")
                                .setMessage("确定要删除该用户吗?")
                                .setIcon(R.mipmap.ic_launcher)
                                .setPositiveButton("确定", new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        try
                                        {
                                            virtualDelete(user.getIntValue("id"));
                                        }
                                        catch (JSONException e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }

                                })
                                .setNegativeButton("取消",new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                    }
                                }).create().show();
                    }
                });
            }

            return convertView;
        }


        @Override
        public long getItemId(int position)
        {
            return position;
        }


        /**
         * Caches the child views of admin_list_item. Which of these a row uses depends on mType,
         * and some (virtual_setting, has_yunying, tv_apply_name) are set only by specific types.
         */
        class ViewHolder
        {
            public TextView  tv_mobile;
            public TextView       tv_son_name;
            public TextView       tv_son_num;
            public TextView       tv_son_create_time;
            public TextView       tv_action;
            public TextView       tv_action2;
            public TextView       tv_pid;
            public TextView       tv_user_id;
            public TextView       virtual_setting;
            public TextView       has_yunying;
            public TextView       tv_apply_name;
            public LinearLayout   action2_container;


            /**
             * Called once per inflated cell. Every id must exist in admin_list_item for the
             * branches above to work.
             */
            public void bindView(View view)
            {
                tv_mobile           = (TextView) view.findViewById(R.id.tv_mobile);
                tv_son_name         = (TextView) view.findViewById(R.id.tv_son_name);
                tv_son_create_time  = (TextView) view.findViewById(R.id.tv_son_create_time);
                tv_action           = (TextView) view.findViewById(R.id.tv_action);
                tv_user_id          = (TextView) view.findViewById(R.id.tv_user_id);
                action2_container   = (LinearLayout) view.findViewById(R.id.action2_container);
                tv_action2          = (TextView) view.findViewById(R.id.tv_action2);
                tv_son_num          = (TextView) view.findViewById(R.id.tv_son_num);
                tv_pid              = (TextView) view.findViewById(R.id.tv_pid);
                has_yunying         = (TextView) view.findViewById(R.id.has_yunying);
                virtual_setting     = (TextView) view.findViewById(R.id.virtual_setting);
                tv_apply_name       = (TextView) view.findViewById(R.id.tv_apply_name);
            }
        }
    }


    /**
     * Posts the user id to the operator-conversion endpoint. On success init reloads the current
     * list from page 1, so the row shows "已运营"; errors are ignored.
     */
    public void reqToYunying(int id) throws JSONException
    {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        AndroidNetworking.post("https://admin.api.example/v1/user/to/operator").addJSONObjectBody(jsonObject)
                .addHeaders("Authorization", StringUtils.getAdminToken(true)).setTag("admin_to_yunying").setPriority(Priority.MEDIUM)
                .build().getAsJSONObject(new JSONObjectRequestListener()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        Log.d("admin_to_yunying",response.toString());
                        com.alibaba.fastjson.JSONObject respJson = com.alibaba.fastjson.JSONObject.parseObject(response.toString());
                        if(respJson.getIntValue("code")==200)
                        {
                            ToastUtil.show(MyApplication.getContext(),"设置成功");
                            init();
                        }
                        else
                        {
                            ToastUtil.show(MyApplication.getContext(),respJson.getString("msg"));
                        }
                    }
                    @Override
                    public void onError(ANError anError){}
                });
    }



    /**
     * Posts the id to the operator-removal endpoint and reloads the list on success. It reuses the
     * "admin_to_yunying" tag of reqToYunying.
     */
    public void delYunying(int id) throws JSONException
    {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        AndroidNetworking.post("https://admin.api.example/v1/operator/del").addJSONObjectBody(jsonObject)
                .addHeaders("Authorization", StringUtils.getAdminToken(true)).setTag("admin_to_yunying").setPriority(Priority.MEDIUM)
                .build().getAsJSONObject(new JSONObjectRequestListener()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        Log.d("admin_to_yunying",response.toString());
                        com.alibaba.fastjson.JSONObject respJson = com.alibaba.fastjson.JSONObject.parseObject(response.toString());
                        if(respJson.getIntValue("code")==200)
                        {
                            ToastUtil.show(MyApplication.getContext(),"设置成功");
                            init();
                        }
                        else
                        {
                            ToastUtil.show(MyApplication.getContext(),respJson.getString("msg"));
                        }
                    }
                    @Override
                    public void onError(ANError anError){}
                });
    }



    /**
     * Posts the user id to the agent-conversion endpoint. On success the list reloads from page 1
     * and the row shows "已代理".
     */
    public void reqToAgent(int id) throws JSONException
    {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        AndroidNetworking.post("https://admin.api.example/v1/user/to/agent").addJSONObjectBody(jsonObject)
                .addHeaders("Authorization", StringUtils.getAdminToken(true)).setTag("admin_to_agent").setPriority(Priority.MEDIUM)
                .build().getAsJSONObject(new JSONObjectRequestListener()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        Log.d("admin_to_agent",response.toString());
                        com.alibaba.fastjson.JSONObject respJson = com.alibaba.fastjson.JSONObject.parseObject(response.toString());
                        if(respJson.getIntValue("code")==200)
                        {
                            ToastUtil.show(MyApplication.getContext(),"设置成功");
                            init();
                        }
                        else
                        {
                            ToastUtil.show(MyApplication.getContext(),respJson.getString("msg"));
                        }
                    }
                    @Override
                    public void onError(ANError anError){}
                });
    }

    /**
     * Posts the nested user's id to the removal endpoint used by type 8 and reloads the list on
     * success. Network errors are ignored.
     */
    public void virtualDelete(int id) throws JSONException
    {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        AndroidNetworking.post("https://admin.api.example/v1/user/bigban/del").addJSONObjectBody(jsonObject)
                .addHeaders("Authorization", StringUtils.getAdminToken(true)).setTag("admin_to_agent").setPriority(Priority.MEDIUM)
                .build().getAsJSONObject(new JSONObjectRequestListener()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        Log.d("delete_virtual",response.toString());
                        com.alibaba.fastjson.JSONObject respJson = com.alibaba.fastjson.JSONObject.parseObject(response.toString());
                        if(respJson.getIntValue("code")==200)
                        {
                            ToastUtil.show(MyApplication.getContext(),"设置成功");
                            init();
                        }
                        else
                        {
                            ToastUtil.show(MyApplication.getContext(),respJson.getString("msg"));
                        }
                    }
                    @Override
                    public void onError(ANError anError){}
                });
    }

    /**
     * Sends an id and a type to the favourite endpoint. Unlike the other actions, it authorises
     * with StringUtils.getToken(true) instead of the admin token. The list is not reloaded; an
     * error only stops the SpringView indicators.
     */
    public void requestAddUser(int id,int type) throws JSONException
    {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("type", type);
        AndroidNetworking.post("https://user.api.example/v1/user/fav/toggle").addJSONObjectBody(jsonObject)
                .addHeaders("Authorization", StringUtils.getToken(true)).setTag("admin_add_fav").setPriority(Priority.MEDIUM)
                .build().getAsJSONObject(new JSONObjectRequestListener()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        Log.d("admin_action",response.toString());
                        com.alibaba.fastjson.JSONObject respJson = com.alibaba.fastjson.JSONObject.parseObject(response.toString());
                        if(respJson.getIntValue("code")==200)
                        {
                            ToastUtil.show(MyApplication.getContext(),"设置成功");
                        }
                        else
                        {
                            ToastUtil.show(MyApplication.getContext(),respJson.getString("msg"));
                        }
                    }
                    @Override
                    public void onError(ANError error)
                    {
                        springView.onFinishFreshAndLoad();
                    }
                });
    }

    /**
     * Posts the user id to the freeze endpoint. Success is reported by toast only: the list is not
     * reloaded, so the row keeps its current state.
     */
    public void fenghao(int id) throws JSONException
    {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        AndroidNetworking.post("https://admin.api.example/v1/user/freeze").addJSONObjectBody(jsonObject)
                .addHeaders("Authorization", StringUtils.getAdminToken(true)).setTag("admin_add_fav").setPriority(Priority.MEDIUM)
                .build().getAsJSONObject(new JSONObjectRequestListener()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        Log.d("admin_action",response.toString());
                        com.alibaba.fastjson.JSONObject respJson = com.alibaba.fastjson.JSONObject.parseObject(response.toString());
                        if(respJson.getIntValue("code")==200)
                        {
                            ToastUtil.show(MyApplication.getContext(),"设置成功");
                        }
                        else
                        {
                            ToastUtil.show(MyApplication.getContext(),respJson.getString("msg"));
                        }
                    }
                    @Override
                    public void onError(ANError error)
                    {
                        springView.onFinishFreshAndLoad();
                    }
                });
    }
}
