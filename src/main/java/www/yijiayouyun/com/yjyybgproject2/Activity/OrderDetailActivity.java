/*
 * Shows the tasks of one order. It reads order_id and is_admin from the launching Intent and posts
 * the id to the trade-task endpoint, using a token chosen by is_admin. The response's data array
 * is appended to mArrayList, which the inner ListAdapter renders. Each row builds a title from the
 * item's config flags. Tapping a row opens OrderTaskDetailActivity with that task's id, do_num,
 * title and the same is_admin.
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
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import www.yijiayouyun.com.yjyybgproject2.Base.BaseActivity;
import www.yijiayouyun.com.yjyybgproject2.Base.MyApplication;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.StringUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.ToastUtil;

/**
 * 订单详情
 */

public class OrderDetailActivity extends BaseActivity{

    private ListView mListView;
    /**
     * Holds the fastjson objects from the response's data array and is shared with ListAdapter. It
     * is only ever appended to, never cleared.
     */
    private ArrayList<Object> mArrayList = new ArrayList<Object>();
    private ListAdapter mListAdapter;

    private AVLoadingIndicatorView loading_view;

    private TextView tv_nav_title;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        setContentView(R.layout.activity_order_detail);

        super.onCreate(savedInstanceState);

        loading_view = (AVLoadingIndicatorView)findViewById(R.id.loading_view);

        mListView = (ListView)findViewById(R.id.order_detail_listview);
        mListAdapter = new ListAdapter();
        mListView.setAdapter(mListAdapter);

        tv_nav_title =  (TextView)findViewById(R.id.tv_nav_title);
        tv_nav_title.setText("订单详情");

        // If building the request body throws, the exception is only printed and no request is
        // sent.
        try {
            requestData();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //发送请求
    public void requestData() throws JSONException {

        JSONObject object = new JSONObject();
        // A missing order_id extra defaults to 0, and that 0 is still sent as the id.
        object.put("id",getIntent().getIntExtra("order_id",0));

        // An is_admin of 1 selects the admin token. Any other value, including the default 0 for a
        // missing extra, uses the normal token.
        final int admin = getIntent().getIntExtra("is_admin",0);

        // The spinner shown here is hidden in both onResponse and onError, so it never stays up
        // after a reply or failure.
        loading_view.show();

        AndroidNetworking.post("https://api.example/v1/trade/tasks")
                .addJSONObjectBody(object)
                .addHeaders("Authorization", admin==1?StringUtils.getAdminToken(true):StringUtils.getToken(true))
                .setTag("my_trade_task")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.d("order_detail",response.toString());

                        loading_view.hide();

                        // The org.json reply is re-parsed with fastjson so that the array elements
                        // are fastjson JSONObjects, which is what getView casts each item to.
                        com.alibaba.fastjson.JSONObject messageObject = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());

                        // Only code 200 counts as success. Any other code shows the server's msg.
                        // A 200 with null or empty data leaves the list unchanged.
                        if (messageObject.getIntValue("code") == 200){

                            if (messageObject.get("data") != null){//判断返回的数组里面是否有数据

                                JSONArray jsonArray = messageObject.getJSONArray("data");

                                if (!jsonArray.isEmpty()){//jsonarray非空

                                    // New items are added after any already present, then the
                                    // adapter is told to redraw.
                                    mArrayList.addAll(jsonArray);
                                    mListAdapter.notifyDataSetChanged();
                                }
                            }
                        }else {
                            ToastUtil.show(MyApplication.getContext(),messageObject.getString("msg"));
                        }

                    }

                    @Override
                    public void onError(ANError anError) {
                        // A network error hides the spinner and shows the error. The list stays as
                        // it was.
                        loading_view.hide();
                        ToastUtil.show(MyApplication.getContext(),anError.getMessage());
                    }

                });

    }

    //listView设配器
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
            // Positions double as ids, since items carry no stable key of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder mViewHolder = null;

            // A fresh row is inflated and its ViewHolder is stored as the view's tag. A recycled
            // row gets its holder back from the tag, so view lookups happen once per inflated row.
            if (convertView == null){

                mViewHolder = new ViewHolder();
                convertView = View.inflate(MyApplication.getContext(),R.layout.order_detail_item,null);
                mViewHolder.bindView(convertView);//绑定控件到viewholder中
                convertView.setTag(mViewHolder);

            }else {

                mViewHolder = (ViewHolder) convertView.getTag();
            }

            final com.alibaba.fastjson.JSONObject item = (com.alibaba.fastjson.JSONObject) mArrayList.get(position);

            // Every value in config must be a Boolean. The cast below throws for any other type,
            // and a null value fails when unboxed in the comparison.
            com.alibaba.fastjson.JSONObject config = item.getJSONObject("config");         //获取json节点内部的值

            // Counts the flags appended so far. It is used only to put " + " before every flag
            // after the first.
            int sum = 0;

            // Each true flag is appended straight after this prefix, in the order config's entries
            // are iterated. Keys other than the five checked are ignored. Example: need_view true,
            // then need_like true. First, sum is 0, so no separator is added and the title becomes
            // "真人完播", with sum now 1. Then sum > 0, so " + " is added, giving "真人完播 + 点赞".
            String task_title = "真人";

            for (Map.Entry<String, Object> entry : config.entrySet()) {

                Boolean value = (Boolean) entry.getValue();

                if ("need_view".equals(entry.getKey())){

                    if (value == true){

                            if (sum > 0){
                                task_title += " + ";
                            }
                            task_title += "完播";
                            sum++;
                    }

                }else if ("need_comment".equals(entry.getKey())){

                    if (value == true){

                        if (sum > 0){
                            task_title += " + ";
                        }
                        task_title += "评论";
                        sum++;
                    }

                }else if ("need_like".equals(entry.getKey())){

                    if (value == true){

                        if (sum > 0){
                            task_title += " + ";
                        }
                        task_title += "点赞";
                        sum++;
                    }

                }else if ("need_trans".equals(entry.getKey())){

                    if (value == true){

                        if (sum > 0){
                            task_title += " + ";
                        }
                        task_title += "转发";
                        sum++;
                    }

                }else if ("need_focus".equals(entry.getKey())){

                    if (value == true){

                        if (sum > 0){
                            task_title += " + ";
                        }
                        task_title += "关注";
                        sum++;
                    }

                }

            }

            // A final copy is made so the click listener below can capture the finished title.
            final String tmp_title = task_title;

            mViewHolder.tv_task_title.setText(task_title);

            // The listener is replaced on every bind, so a recycled row opens the task of the item
            // it now shows, not the one it showed earlier.
            mViewHolder.tv_task_detail_btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {


                    Intent detailIntent = new Intent(MyApplication.getContext(),OrderTaskDetailActivity.class);
                    // getIntValue yields 0 when id or do_num is absent.
                    detailIntent.putExtra("task_id",item.getIntValue("id"));
                    detailIntent.putExtra("sum",item.getIntValue("do_num"));
                    detailIntent.putExtra("title",tmp_title);
                    // The same is_admin is passed through so the next screen can choose the same
                    // kind of token.
                    detailIntent.putExtra("is_admin",getIntent().getIntExtra("is_admin",0));
                    startActivity(detailIntent);

                }

            });


            return convertView;
        }

        /**
         * Caches the row's title text and its tappable layout, found once when the row is
         * inflated.
         */
        class ViewHolder{
            public TextView tv_task_title;
            public LinearLayout tv_task_detail_btn;

            public void bindView(View view) {
                tv_task_title = (TextView) view.findViewById(R.id.tv_task_title);
                tv_task_detail_btn = (LinearLayout) view.findViewById(R.id.tv_task_detail_btn);
            }
        }


    }

}
