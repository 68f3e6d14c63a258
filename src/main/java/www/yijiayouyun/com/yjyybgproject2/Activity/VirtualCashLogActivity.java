/*
 * Shows a pull-to-refresh list of income entries together with a withdrawable-cash label. The
 * entries are not fetched from anywhere: each requestData call has generateVirtualData append 20
 * entries built by random picks from a fixed template table, with timestamps stepping back in
 * time. ListAdapter renders those entries from the shared mArrayList. A pull-down runs init, which
 * resets the list, page and timestamp and then generates a fresh batch; a pull-up appends another
 * batch that continues further back in time. reqUserInfo posts to a user-info endpoint on create
 * and on every resume, and on a 200 code fills tv_can_cash from shared preferences.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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
import java.util.Date;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import www.yijiayouyun.com.yjyybgproject2.Base.BaseActivity;
import www.yijiayouyun.com.yjyybgproject2.Base.MyApplication;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.MathUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.SPUtil;
import www.yijiayouyun.com.yjyybgproject2.utils.StringUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.ToastUtil;

public class VirtualCashLogActivity extends BaseActivity {

    /**
     * Raw list of fastjson JSONObject entries, each with remark, cash and create_time keys.
     * generateVirtualData appends to it, ListAdapter reads it by position, and init clears it.
     */
    private ArrayList mArrayList = new ArrayList();
    /**
     * Unix time in seconds of the most recently generated entry. A value of 0 means the next batch
     * starts from the current time; any other value lets a following batch continue downward from
     * it, so loaded pages keep descending times.
     */
    private int last_timestamp = 0;
    private ListAdapter mListAdapter;
    private ListView mListView;
    private TextView tv_can_cash;
    private TextView tv_nav_title;
    private LinearLayout tixian_btn;
    private LinearLayout white_back_btn;
    private LinearLayout none_view;
    private AVLoadingIndicatorView loading_view;

    /**
     * Incremented on load-more and reset to 1 by init; requestData does not read it, so every
     * batch has the same size whatever the page.
     */
    private int page = 1;
    private SpringView springView;
    /**
     * Checked in onLoadmore before a batch is appended, and set to true by init.
     */
    private boolean loadmore = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_cashlog);
        super.onCreate(savedInstanceState);

        none_view = (LinearLayout) findViewById(R.id.none_view);
        tixian_btn = (LinearLayout) findViewById(R.id.tixian_btn);
        white_back_btn = (LinearLayout) findViewById(R.id.white_back_btn);
        loading_view = (AVLoadingIndicatorView) findViewById(R.id.loading_view);
        tv_can_cash = (TextView) findViewById(R.id.tv_can_cash);
        mListView = (ListView) findViewById(R.id.cashlog_listview);


        // The adapter is attached once; later updates change mArrayList and call
        // notifyDataSetChanged instead of setting a new adapter.
        mListAdapter = new ListAdapter();
        mListView.setAdapter(mListAdapter);


        tv_nav_title = (TextView) findViewById(R.id.tv_nav_title);
        tv_nav_title.setText("收支明细");

        white_back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tixian_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens DrawCashActivity on top of this screen, which stays on the back stack;
                // when the user returns, onResume calls reqUserInfo again so the cash label is
                // refreshed.
                Intent intent = new Intent(MyApplication.getContext(), DrawCashActivity.class);
                startActivity(intent);
            }
        });


        /* springview开始 */
        springView = (SpringView) findViewById(R.id.springView);
        springView.setHeader(new DefaultHeader(MyApplication.getContext()));
        springView.setFooter(new DefaultFooter(MyApplication.getContext()));

        // Pull-down runs a full reset through init, while pull-up only appends, and only while
        // loadmore is true.
        springView.setListener(new SpringView.OnFreshListener() {
            @Override
            public void onRefresh() {
                //下拉刷新
                init();
            }

            @Override
            public void onLoadmore() {
                //上拉加载
                if (loadmore){

                    // The page is advanced before the call, but the batch appended is always 20
                    // entries continuing from last_timestamp.
                    page++;
                    // requestData declares JSONException, so every call site wraps it; a caught
                    // exception is only printed and the list is left as it was.
                    try {
                        requestData();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
        /* springview结束 */

        try {
            // First batch: last_timestamp is still 0 here, so the newest entry is dated near the
            // current time.
            requestData();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // onResume runs after onCreate on first launch as part of the Activity lifecycle, so the
        // user-info request goes out twice when the screen opens.
        reqUserInfo();
    }

    /**
     * The order matters: the footer and loadmore gate are reopened, page returns to 1,
     * last_timestamp goes back to 0 so the new batch starts from now, and the list is cleared
     * before regenerating so a refresh shows exactly 20 entries.
     */
    public void init(){
        springView.setEnableFooter(true);
        loadmore = true;
        page = 1;
        last_timestamp = 0;
        mArrayList.clear();
        try {
            requestData();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-requests user info each time the screen comes to the foreground, for example after
        // returning from DrawCashActivity.
        reqUserInfo();
    }


    /**
     * Sends an empty JSON body with an Authorization header from StringUtils.getToken(true); the
     * "userinfo" tag identifies the request within AndroidNetworking. The org.json response is
     * serialized and parsed again with fastjson before it is read.
     */
    public void reqUserInfo(){
        JSONObject userjson = new JSONObject();
        AndroidNetworking.post("https://user.api.example/v1/user/info").addHeaders("Authorization", StringUtils.getToken(true)).addJSONObjectBody(userjson)
                .setTag("userinfo").setPriority(Priority.MEDIUM).build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("userinfo_response",response.toString());
                com.alibaba.fastjson.JSONObject jsonData = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
                // Only code 200 goes on to the label; any other code shows the server's msg as a
                // toast, and onError does nothing, so the label keeps its previous text.
                if (jsonData.getIntValue("code") == 200){
                    jsonData = jsonData.getJSONObject("data");
                    jsonData.getJSONObject("user");

                    // The response's cash key only decides whether the label is updated; the text
                    // shown comes from the shared-preferences key "user_cash", which defaults to
                    // an empty string.
                    if (jsonData.get("cash") != null){
                        String usercash = SPUtil.getString("user_cash","",MyApplication.getContext());

                        tv_can_cash.setText(usercash);

                    }
                }else{
                    ToastUtil.show(MyApplication.getContext(), jsonData.getString("msg"));
                }
            }
            @Override
            public void onError(ANError anError) {
            }
        });
    }

    /**
     * Builds a table of 46 weighted slots, each holding a remark and a cash amount, and then
     * appends 20 entries picked from it at random. A template added more than once gets more
     * slots; for example, the 5000 entry has one slot, so each pick chooses it with a chance of 1
     * in 46.
     */
    public void generateVirtualData(){
        JSONArray cashRemarkArray = new JSONArray();

        com.alibaba.fastjson.JSONObject cashRemarkObject0 = new   com.alibaba.fastjson.JSONObject();
        cashRemarkObject0.put("remark","成员完成任务收益");
        cashRemarkObject0.put("cash",1);
        cashRemarkArray.add(cashRemarkObject0);

        com.alibaba.fastjson.JSONObject cashRemarkObject4 = new   com.alibaba.fastjson.JSONObject();
        cashRemarkObject4.put("remark","成员完成任务收益");
        cashRemarkObject4.put("cash",1);
        cashRemarkArray.add(cashRemarkObject4);

        com.alibaba.fastjson.JSONObject cashRemarkObject5 = new   com.alibaba.fastjson.JSONObject();
        cashRemarkObject5.put("remark","成员完成任务收益");
        cashRemarkObject5.put("cash",4);
        cashRemarkArray.add(cashRemarkObject5);

        com.alibaba.fastjson.JSONObject cashRemarkObject14 = new   com.alibaba.fastjson.JSONObject();
        cashRemarkObject14.put("remark","成员完成任务收益");
        cashRemarkObject14.put("cash",4);
        cashRemarkArray.add(cashRemarkObject14);

        com.alibaba.fastjson.JSONObject cashRemarkObject15 = new   com.alibaba.fastjson.JSONObject();
        cashRemarkObject15.put("remark","成员完成任务收益");
        cashRemarkObject15.put("cash",5);
        cashRemarkArray.add(cashRemarkObject15);

        com.alibaba.fastjson.JSONObject cashRemarkObject18 = new   com.alibaba.fastjson.JSONObject();
        cashRemarkObject18.put("remark","成员完成任务收益");
        cashRemarkObject18.put("cash",6);
        cashRemarkArray.add(cashRemarkObject18);

        com.alibaba.fastjson.JSONObject cashRemarkObject22 = new   com.alibaba.fastjson.JSONObject();
        cashRemarkObject22.put("remark","成员完成任务收益");
        cashRemarkObject22.put("cash",7);
        cashRemarkArray.add(cashRemarkObject22);


        com.alibaba.fastjson.JSONObject cashRemarkObject1 = new   com.alibaba.fastjson.JSONObject();
        cashRemarkObject1.put("remark","徒弟完成任务收益");
        // nextInt(7) returns 0 to 6, which matches the 7 amounts. The amount is fixed once per
        // call, so every pick of this template within one batch carries the same value; for
        // example, index 3 gives 7.
        int randomnum0 = new Random().nextInt(7);
        int[] cashArray0 = {2, 4, 5, 7, 8, 11, 13};
        cashRemarkObject1.put("cash", cashArray0[randomnum0]);
        cashRemarkArray.add(cashRemarkObject1);


        com.alibaba.fastjson.JSONObject cashRemarkObject6 = new   com.alibaba.fastjson.JSONObject();
        cashRemarkObject6.put("remark","完成任务收益");
        // Same scheme with a different amount table; for example, index 3 gives 28, and that value
        // is shared by every pick of this template in the batch.
        int randomnum1 = new Random().nextInt(7);
        int[] cashArray1 = {8, 16, 20, 28, 32, 44, 52};
        cashRemarkObject6.put("cash", cashArray1[randomnum1]);
        cashRemarkArray.add(cashRemarkObject6);

        com.alibaba.fastjson.JSONObject cashRemarkObject19 = new   com.alibaba.fastjson.JSONObject();
        cashRemarkObject19.put("remark","成员成为高级代理");
        cashRemarkObject19.put("cash",5000);
        cashRemarkArray.add(cashRemarkObject19);

        com.alibaba.fastjson.JSONObject cashRemarkObject2 = new   com.alibaba.fastjson.JSONObject();
        cashRemarkObject2.put("remark","成员业务拓益收益");
        cashRemarkObject2.put("cash",1);
        cashRemarkArray.add(cashRemarkObject2);

        com.alibaba.fastjson.JSONObject cashRemarkObject6_0 = new   com.alibaba.fastjson.JSONObject();
        cashRemarkObject6_0.put("remark","成员业务拓益收益");
        cashRemarkObject6_0.put("cash",1);
        cashRemarkArray.add(cashRemarkObject6_0);

        com.alibaba.fastjson.JSONObject cashRemarkObject6_1 = new   com.alibaba.fastjson.JSONObject();
        cashRemarkObject6_1.put("remark","成员业务拓益收益");
        cashRemarkObject6_1.put("cash",4);
        cashRemarkArray.add(cashRemarkObject6_1);

        com.alibaba.fastjson.JSONObject cashRemarkObject6_2 = new   com.alibaba.fastjson.JSONObject();
        cashRemarkObject6_2.put("remark","成员业务拓益收益");
        cashRemarkObject6_2.put("cash",4);
        cashRemarkArray.add(cashRemarkObject6_2);

        com.alibaba.fastjson.JSONObject cashRemarkObject6_3 = new   com.alibaba.fastjson.JSONObject();
        cashRemarkObject6_3.put("remark","成员业务拓益收益");
        cashRemarkObject6_3.put("cash",5);
        cashRemarkArray.add(cashRemarkObject6_3);

        com.alibaba.fastjson.JSONObject cashRemarkObject6_4 = new   com.alibaba.fastjson.JSONObject();
        cashRemarkObject6_4.put("remark","成员业务拓益收益");
        cashRemarkObject6_4.put("cash",6);
        cashRemarkArray.add(cashRemarkObject6_4);

        // The variable is reassigned to a new object; the object added just before is already in
        // the array and does not change.
        cashRemarkObject6_4 = new   com.alibaba.fastjson.JSONObject();
        cashRemarkObject6_4.put("remark","成员完成任务收益");
        cashRemarkObject6_4.put("cash",1);
        cashRemarkArray.add(cashRemarkObject6_4);

        com.alibaba.fastjson.JSONObject cashRemarkObject6_5 = new   com.alibaba.fastjson.JSONObject();
        cashRemarkObject6_5.put("remark","成员完成任务收益");
        cashRemarkObject6_5.put("cash",1);
        cashRemarkArray.add(cashRemarkObject6_5);

        com.alibaba.fastjson.JSONObject cashRemarkObject6_6 = new   com.alibaba.fastjson.JSONObject();
        cashRemarkObject6_6.put("remark","成员完成任务收益");
        cashRemarkObject6_6.put("cash",4);
        cashRemarkArray.add(cashRemarkObject6_6);

        com.alibaba.fastjson.JSONObject cashRemarkObject6_7 = new   com.alibaba.fastjson.JSONObject();
        cashRemarkObject6_7.put("remark","成员完成任务收益");
        cashRemarkObject6_7.put("cash",4);
        cashRemarkArray.add(cashRemarkObject6_7);

        com.alibaba.fastjson.JSONObject cashRemarkObject6_8 = new   com.alibaba.fastjson.JSONObject();
        cashRemarkObject6_8.put("remark","成员完成任务收益");
        cashRemarkObject6_8.put("cash",5);
        cashRemarkArray.add(cashRemarkObject6_8);

        com.alibaba.fastjson.JSONObject cashRemarkObject6_9 = new   com.alibaba.fastjson.JSONObject();
        cashRemarkObject6_9.put("remark","成员完成任务收益");
        cashRemarkObject6_9.put("cash",6);
        cashRemarkArray.add(cashRemarkObject6_9);

        com.alibaba.fastjson.JSONObject cashRemarkObject6_10 = new   com.alibaba.fastjson.JSONObject();
        cashRemarkObject6_10.put("remark","成员完成任务收益");
        cashRemarkObject6_10.put("cash",7);
        cashRemarkArray.add(cashRemarkObject6_10);

        com.alibaba.fastjson.JSONObject cashRemarkObject6_11 = new   com.alibaba.fastjson.JSONObject();
        cashRemarkObject6_11.put("remark","成员业务拓益收益");
        cashRemarkObject6_11.put("cash",1);
        cashRemarkArray.add(cashRemarkObject6_11);

        com.alibaba.fastjson.JSONObject cashRemarkObject6_12 = new   com.alibaba.fastjson.JSONObject();
        cashRemarkObject6_12.put("remark","成员业务拓益收益");
        cashRemarkObject6_12.put("cash",1);
        cashRemarkArray.add(cashRemarkObject6_12);

        com.alibaba.fastjson.JSONObject cashRemarkObject6_13 = new   com.alibaba.fastjson.JSONObject();
        cashRemarkObject6_13.put("remark","成员业务拓益收益");
        cashRemarkObject6_13.put("cash",4);
        cashRemarkArray.add(cashRemarkObject6_13);

        com.alibaba.fastjson.JSONObject cashRemarkObject6_14 = new   com.alibaba.fastjson.JSONObject();
        cashRemarkObject6_14.put("remark","成员业务拓益收益");
        cashRemarkObject6_14.put("cash",4);
        cashRemarkArray.add(cashRemarkObject6_14);

        com.alibaba.fastjson.JSONObject cashRemarkObject6_15 = new   com.alibaba.fastjson.JSONObject();
        cashRemarkObject6_15.put("remark","成员业务拓益收益");
        cashRemarkObject6_15.put("cash",5);
        cashRemarkArray.add(cashRemarkObject6_15);

        com.alibaba.fastjson.JSONObject cashRemarkObject6_16 = new   com.alibaba.fastjson.JSONObject();
        cashRemarkObject6_16.put("remark","成员业务拓益收益");
        cashRemarkObject6_16.put("cash",6);
        cashRemarkArray.add(cashRemarkObject6_16);

        com.alibaba.fastjson.JSONObject cashRemarkObject6_17 = new   com.alibaba.fastjson.JSONObject();
        cashRemarkObject6_17.put("remark","成员完成任务收益");
        cashRemarkObject6_17.put("cash",1);
        cashRemarkArray.add(cashRemarkObject6_17);

        com.alibaba.fastjson.JSONObject cashRemarkObject6_18 = new   com.alibaba.fastjson.JSONObject();
        cashRemarkObject6_18.put("remark","成员完成任务收益");
        cashRemarkObject6_18.put("cash",1);
        cashRemarkArray.add(cashRemarkObject6_18);


        // Puts the same values again into cashRemarkObject6_18 and adds that same object a second
        // time, so it takes two of the 46 slots.
        cashRemarkObject6_18.put("remark","成员完成任务收益");
        cashRemarkObject6_18.put("cash",1);
        cashRemarkArray.add(cashRemarkObject6_18);

        com.alibaba.fastjson.JSONObject cashRemarkObject6_19 = new   com.alibaba.fastjson.JSONObject();
        cashRemarkObject6_19.put("remark","成员完成任务收益");
        cashRemarkObject6_19.put("cash",1);
        cashRemarkArray.add(cashRemarkObject6_19);

        com.alibaba.fastjson.JSONObject cashRemarkObject6_20 = new   com.alibaba.fastjson.JSONObject();
        cashRemarkObject6_20.put("remark","成员完成任务收益");
        cashRemarkObject6_20.put("cash",4);
        cashRemarkArray.add(cashRemarkObject6_20);

        com.alibaba.fastjson.JSONObject cashRemarkObject6_21 = new   com.alibaba.fastjson.JSONObject();
        cashRemarkObject6_21.put("remark","成员完成任务收益");
        cashRemarkObject6_21.put("cash",4);
        cashRemarkArray.add(cashRemarkObject6_21);

        com.alibaba.fastjson.JSONObject cashRemarkObject6_22 = new   com.alibaba.fastjson.JSONObject();
        cashRemarkObject6_22.put("remark","成员完成任务收益");
        cashRemarkObject6_22.put("cash",5);
        cashRemarkArray.add(cashRemarkObject6_22);

        com.alibaba.fastjson.JSONObject cashRemarkObject6_23 = new   com.alibaba.fastjson.JSONObject();
        cashRemarkObject6_23.put("remark","成员完成任务收益");
        cashRemarkObject6_23.put("cash",6);
        cashRemarkArray.add(cashRemarkObject6_23);

        com.alibaba.fastjson.JSONObject cashRemarkObject6_24 = new   com.alibaba.fastjson.JSONObject();
        cashRemarkObject6_24.put("remark","成员完成任务收益");
        cashRemarkObject6_24.put("cash",7);
        cashRemarkArray.add(cashRemarkObject6_24);

        com.alibaba.fastjson.JSONObject cashRemarkObject6_25 = new   com.alibaba.fastjson.JSONObject();
        cashRemarkObject6_25.put("remark","成员业务拓益收益");
        cashRemarkObject6_25.put("cash",1);
        cashRemarkArray.add(cashRemarkObject6_25);

        com.alibaba.fastjson.JSONObject cashRemarkObject6_26 = new   com.alibaba.fastjson.JSONObject();
        cashRemarkObject6_26.put("remark","成员业务拓益收益");
        cashRemarkObject6_26.put("cash",1);
        cashRemarkArray.add(cashRemarkObject6_26);

        com.alibaba.fastjson.JSONObject cashRemarkObject6_27 = new   com.alibaba.fastjson.JSONObject();
        cashRemarkObject6_27.put("remark","成员业务拓益收益");
        cashRemarkObject6_27.put("cash",4);
        cashRemarkArray.add(cashRemarkObject6_27);

        com.alibaba.fastjson.JSONObject cashRemarkObject6_28 = new   com.alibaba.fastjson.JSONObject();
        cashRemarkObject6_28.put("remark","成员业务拓益收益");
        cashRemarkObject6_28.put("cash",4);
        cashRemarkArray.add(cashRemarkObject6_28);

        com.alibaba.fastjson.JSONObject cashRemarkObject6_29 = new   com.alibaba.fastjson.JSONObject();
        cashRemarkObject6_29.put("remark","成员业务拓益收益");
        cashRemarkObject6_29.put("cash",5);
        cashRemarkArray.add(cashRemarkObject6_29);

        com.alibaba.fastjson.JSONObject cashRemarkObject6_30 = new   com.alibaba.fastjson.JSONObject();
        cashRemarkObject6_30.put("remark","成员业务拓益收益");
        cashRemarkObject6_30.put("cash",6);
        cashRemarkArray.add(cashRemarkObject6_30);

        com.alibaba.fastjson.JSONObject cashRemarkObject6_31 = new   com.alibaba.fastjson.JSONObject();
        cashRemarkObject6_31.put("remark","成员完成任务收益");
        cashRemarkObject6_31.put("cash",1);
        cashRemarkArray.add(cashRemarkObject6_31);

        com.alibaba.fastjson.JSONObject cashRemarkObject6_32 = new   com.alibaba.fastjson.JSONObject();
        cashRemarkObject6_32.put("remark","成员完成任务收益");
        cashRemarkObject6_32.put("cash",1);
        cashRemarkArray.add(cashRemarkObject6_32);

        // Only a zero timestamp is reseeded, so load-more batches keep counting down from where
        // the previous batch stopped. Milliseconds are divided to seconds before the int cast,
        // which keeps the value within int's 2^31−1 limit.
        if (this.last_timestamp == 0){
            this.last_timestamp = (int) (new Date().getTime() / 1000);
        }
        // each generated entry is a random pick, dated a little earlier than the previous one
        for (int i = 0;i<20;i++){
            // nextInt(size) returns 0 to 45 with equal odds, so a template's weight equals its
            // number of slots.
            int randomPosition = new Random().nextInt(cashRemarkArray.size());
            com.alibaba.fastjson.JSONObject cashRemarkPick = (com.alibaba.fastjson.JSONObject) cashRemarkArray.get(randomPosition);
            // Each step subtracts 0 to 59 seconds. A step of 0 gives two entries the same time;
            // for example, steps 12, 0 and 45 from T give T−12, T−12 and T−57, and 20 steps end at
            // most 1180 seconds before the start.
            this.last_timestamp = last_timestamp - new Random().nextInt(60);

            // A new object is built for each entry and the template values are copied into it, so
            // entries that share a template do not share state.
            com.alibaba.fastjson.JSONObject cashobjet = new com.alibaba.fastjson.JSONObject();
            cashobjet.put("remark",cashRemarkPick.getString("remark"));
            cashobjet.put("cash",cashRemarkPick.getIntValue("cash"));
            cashobjet.put("create_time",this.last_timestamp);

            // Entries are added at the end with decreasing times, so the list reads newest first
            // within a batch and from one batch to the next.
            mArrayList.add(cashobjet);
        }

    }

    /**
     * Makes no network request: on the calling thread it shows the loader, appends a batch,
     * notifies the adapter, ends the refresh or load animation, hides the loader and enables the
     * footer again.
     */
    public void requestData() throws JSONException {
        loading_view.show();
        generateVirtualData();
        mListAdapter.notifyDataSetChanged();
        // Ends both the header and footer animations, so the same call works whether a pull-down
        // or a pull-up started the load.
        springView.onFinishFreshAndLoad();
        loading_view.hide();
        springView.setEnableFooter(true);
    }

    /**
     * A non-static inner class, so it reads the activity's mArrayList directly; the count it
     * returns changes only after the list is mutated and notifyDataSetChanged is called.
     */
    class ListAdapter extends BaseAdapter{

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
            // The position doubles as the item id, so ids shift whenever the list is cleared or
            // reordered.
            return position;
        }

        /**
         * Holds the three row TextViews so a recycled row skips the findViewById lookups.
         */
        class ViewHolder {
            public TextView tv_cash_name;
            public  TextView tv_cash_time;
            public  TextView tv_cash;
            public void bindView(View view) {
                tv_cash_name = (TextView) view.findViewById(R.id.tv_cash_name);
                tv_cash_time = (TextView) view.findViewById(R.id.tv_cash_time);
                tv_cash = (TextView) view.findViewById(R.id.tv_cash);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            // A null convertView means a new row: it is inflated, given a holder and tagged with
            // it; a recycled row gets its holder back from the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                view = View.inflate(MyApplication.getContext(), R.layout.cashlog_item, null);
                holder.bindView(view);
                view.setTag(holder);

            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            // The cast relies on generateVirtualData adding only fastjson JSONObjects to
            // mArrayList.
            com.alibaba.fastjson.JSONObject cashlogObject = (com.alibaba.fastjson.JSONObject) (mArrayList.get(position));
            holder.tv_cash_name.setText(cashlogObject.getString("remark"));
            // create_time in seconds is concatenated into a string and formatted by
            // MathUtils.timeStamp2Date, which receives null as its second argument.
            holder.tv_cash_time.setText(MathUtils.timeStamp2Date(""+cashlogObject.getIntValue("create_time"),null));

            int cash = cashlogObject.getIntValue("cash");
            // Positive amounts get a "+" prefix, while zero and negative amounts are shown as
            // priceText returns them; for example, cash 5000 becomes "+" followed by
            // priceText(5000). Every generated amount is at least 1, so generated rows always show
            // the "+".
            if (cash > 0){
                holder.tv_cash.setText("+"+ StringUtils.priceText(cash));
            }else{
                holder.tv_cash.setText(StringUtils.priceText(cash));
            }

            return view;
        }
    }

}
