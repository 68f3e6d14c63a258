/*
 * Lists the user's income and spending records page by page, with the available balance shown
 * above them. requestData posts the page number and a limit to the log endpoint. Its listener adds
 * each page's records to mArrayList, which the inner ListAdapter renders row by row. The page
 * counter and the loadmore flag are shared by the pull-to-refresh callbacks, init and the response
 * handlers: pulling down resets to page 1, pulling up advances a page, and a short page or a
 * failed load changes them back. reqUserInfo refreshes only the balance label, on create and on
 * every resume.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.liaoinstan.springview.container.DefaultFooter;
import com.liaoinstan.springview.container.DefaultHeader;
import com.liaoinstan.springview.widget.SpringView;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import www.yijiayouyun.com.yjyybgproject2.Base.BaseActivity;
import www.yijiayouyun.com.yjyybgproject2.Base.MyApplication;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.MathUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.StringUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.ToastUtil;

public class VirtualSpeedCashLogActivity extends BaseActivity {

    private LinearLayout none_view;
    private LinearLayout tixian_btn;
    private LinearLayout white_back_btn;
    private AVLoadingIndicatorView loading_view;
    /**
     * 1-based number of the page last requested. It is raised before a load-more request and
     * lowered again if that request fails.
     */
    private int page = 1;
    /**
     * Cleared once a page returns fewer than 20 records; while it is false, pulling up sends
     * nothing.
     */
    private boolean loadmore = true;
    private SpringView springView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_cashlog);
        super.onCreate(savedInstanceState);

        none_view = (LinearLayout) findViewById(R.id.none_view);
        tixian_btn = (LinearLayout) findViewById(R.id.tixian_btn);
        white_back_btn = (LinearLayout) findViewById(R.id.white_back_btn);
        loading_view = (AVLoadingIndicatorView) findViewById(R.id.loading_view);
        // tv_can_cash and the list fields are declared further down the class and are assigned
        // here before any request can return.
        tv_can_cash = (TextView)findViewById(R.id.tv_can_cash);

        mListView = (ListView)findViewById(R.id.cashlog_listview);
        // The adapter reads mArrayList directly, so every change to that list must be followed by
        // notifyDataSetChanged.
        mListAdapter = new ListAdapter();
        mListView.setAdapter(mListAdapter);
        tv_nav_title = (TextView)findViewById(R.id.tv_nav_title);
        tv_nav_title.setText("收支明细");

        //返回按钮
        white_back_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        //提现按钮
        tixian_btn.setOnClickListener(new View.OnClickListener() {
            // Shows a fixed toast only and sends no withdrawal request.
            public void onClick(View v) {

                ToastUtil.show(MyApplication.getContext(),"今日提现次数已达上限");

            }
        });

        springView = (SpringView) findViewById(R.id.springView);
        springView.setHeader(new DefaultHeader(MyApplication.getContext()));
        springView.setFooter(new DefaultFooter(MyApplication.getContext()));
        springView.setListener(new SpringView.OnFreshListener() {
            @Override
            public void onRefresh() {
                init();
            }

            @Override
            public void onLoadmore() {
                // The page is incremented before the request, and the failure paths in requestData
                // undo the increment.
                if (loadmore) {
                    page++;
                    try {
                        requestData();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        });

        // Initial load uses the field defaults, page 1 with loadmore true.
        try {
            requestData();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // onResume follows onCreate, so the balance is requested again right after this call.
        reqUserInfo();
    }

    //重置分页并重新加载第一页
    public void init() {
        // The footer and the flag are turned back on because an earlier short page may have
        // disabled them.
        springView.setEnableFooter(true);
        loadmore = true;
        page = 1;

        try {
            requestData();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        reqUserInfo();
    }

    public void reqUserInfo(){
        org.json.JSONObject j_object = new org.json.JSONObject();
        // Same endpoint and token as the account screen's user request, but only the cash field is
        // used here.
        AndroidNetworking.post("https://user.backend.example/v1/user/bigban/get")
                .addHeaders("Authorization", StringUtils.getToken(true))
                .addJSONObjectBody(j_object)
                .setTag("userinfo")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(org.json.JSONObject jsonObject) {
                        Log.d("userinfo_response", jsonObject.toString());
                        com.alibaba.fastjson.JSONObject jobj = (com.alibaba.fastjson.JSONObject) JSON.parse(jsonObject.toString());
                        int code = jobj.getIntValue("code");
                        if (code == 200) {
                            com.alibaba.fastjson.JSONObject data = jobj.getJSONObject("data");
                            com.alibaba.fastjson.JSONObject user = data.getJSONObject("user");

                            // A missing cash key leaves the label unchanged rather than writing a
                            // zero.
                            if(data.get("cash") != null){
                                tv_can_cash.setText(StringUtils.priceText(data.getIntValue("cash")));
                            }

                        } else {
                            // For a non-200 reply, shows the server's msg text as a toast.
                            ToastUtil.show(MyApplication.getContext(),jobj.getString("msg"));
                        }
                    }

                    @Override
                    public void onError(ANError anError) {

                    }
                });
    }

    private TextView tv_can_cash;
    private ListView mListView;
    private ArrayList<Object> mArrayList = new ArrayList<Object>();
    private ListAdapter mListAdapter;
    private TextView tv_nav_title;

    /**
     * Sends the current page with a fixed limit of 20, which must match the "< 20" check used to
     * detect the last page. JSONException can come only from building the body.
     */
    public void requestData() throws JSONException {

        JSONObject jsonParam = new JSONObject();
        jsonParam.put("page",this.page);
        jsonParam.put("limit",20);

        // The loading indicator is shown here and hidden in both the success and the error
        // callback.
        this.loading_view.show();
        AndroidNetworking.post("https://user.backend.example/v1/user/bigban/log/list")
                .addJSONObjectBody(jsonParam) // posting json
                .addHeaders("Authorization", StringUtils.getToken(true))
                .setTag("cash_log")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(org.json.JSONObject jsonObject) {
                        // Ends whichever refresh or load-more animation is running, on success and
                        // on error alike.
                        springView.onFinishFreshAndLoad();
                        Log.d("cash_log", jsonObject.toString());
                        loading_view.hide();
                        com.alibaba.fastjson.JSONObject jobj = (com.alibaba.fastjson.JSONObject) JSON.parse(jsonObject.toString());
                        int code = jobj.getIntValue("code");
                        if(code == 200){

                            if(jobj.get("data") != null){
                                none_view.setVisibility(View.GONE);
                                JSONArray jsonArray = jobj.getJSONArray("data");
                                // Example: with a limit of 20, a page of 7 records counts as the
                                // last page, so loadmore turns false and the footer is disabled. A
                                // full page of exactly 20 keeps loading on, and the next page may
                                // come back empty.
                                if(jsonArray.size() < 20){
                                    loadmore = false;
                                    springView.setEnableFooter(false);
                                }
                                // Page 1 replaces the list, which is how a pull-down refresh drops
                                // old rows; later pages are appended.
                                if(page == 1){
                                    mArrayList.clear();
                                }
                                // fastjson's JSONArray is a List, so each record is stored as a
                                // fastjson JSONObject that getView casts back.
                                mArrayList.addAll(jsonArray);
                                mListAdapter.notifyDataSetChanged();

                            }else{
                                // A missing data field on a later page changes nothing, and the
                                // page counter stays advanced.
                                if(page == 1){
                                    mArrayList.clear();
                                    mListAdapter.notifyDataSetChanged();
                                    none_view.setVisibility(View.VISIBLE);
                                }
                            }


                        }else{
                            // Stepping back makes the next pull request the same page again. For
                            // example, a failed page 3 resets page to 2, and the next load-more
                            // asks for 3.
                            if(page > 1){
                                page--;
                            }
                            ToastUtil.show(MyApplication.getContext(),jobj.getString("msg"));
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        springView.onFinishFreshAndLoad();
                        loading_view.hide();
                        // Same rollback as for a non-200 reply, so a network failure on load-more
                        // can be retried with the same page.
                        if(page > 1){
                            page--;
                        }

                    }
                });


    }

    /**
     * Renders mArrayList one row per record, using the cashlog_item layout.
     */
    class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return mArrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            View view = null;

            //判断是否缓存
            if (convertView == null) {
                // The holder is kept as the view's tag, so recycled rows skip the lookups in
                // bindView.
                viewHolder = new ViewHolder();
                view = View.inflate(MyApplication.getContext(), R.layout.cashlog_item, null);
                viewHolder.bindView(view);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
                view = convertView;
            }

            com.alibaba.fastjson.JSONObject cashlogObject = (com.alibaba.fastjson.JSONObject)mArrayList.get(position);
            viewHolder.tv_cash_name.setText(cashlogObject.getString("remark"));
            // create_time is read as an int, turned into a string and passed to
            // MathUtils.timeStamp2Date with a null second argument. A missing value reads as 0.
            viewHolder.tv_cash_time.setText(MathUtils.timeStamp2Date(cashlogObject.getIntValue("create_time") + "",null));
            int cash = cashlogObject.getIntValue("cash");
            // Only positive amounts get a "+" prefix. For example, cash 150 shows "+" followed by
            // priceText(150), while 0 and negative values appear as priceText returns them.
            if(cash>0){
                viewHolder.tv_cash.setText("+" + StringUtils.priceText(cash));
            }else {
                viewHolder.tv_cash.setText(StringUtils.priceText(cash));
            }


            return view;
        }

        /**
         * Caches the row's three text views so each inflated row is searched only once.
         */
        class ViewHolder {

            public TextView tv_cash_name;
            public TextView tv_cash_time;
            public TextView tv_cash;

            public void bindView(View view) {
                tv_cash_name = (TextView)view.findViewById(R.id.tv_cash_name);
                tv_cash_time = (TextView)view.findViewById(R.id.tv_cash_time);
                tv_cash = (TextView)view.findViewById(R.id.tv_cash);

            }
        }
    }
}
