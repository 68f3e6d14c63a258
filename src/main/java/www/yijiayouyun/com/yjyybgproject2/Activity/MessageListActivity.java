/*
 * Shows notices as a paged list of 20 per request and opens MessageDetailActivity with the tapped
 * notice's id. page, loadmore and mArrayList are shared by the pull-to-refresh listener, init and
 * the request callback. A refresh resets them to page 1, a load-more advances page before
 * requesting, and the callback either replaces the list (page 1) or appends to it, rolling page
 * back when a load-more fails. A page with fewer than 20 rows marks the end and turns the footer
 * off until the next refresh.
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

import org.json.JSONException;
import org.json.JSONObject;

import www.yijiayouyun.com.yjyybgproject2.Base.BaseActivity;
import www.yijiayouyun.com.yjyybgproject2.Base.MyApplication;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.MathUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.StringUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.ToastUtil;

public class MessageListActivity extends BaseActivity{
    private AVLoadingIndicatorView loading_view;
    private ListView mListView;
    private ListAdapter mListAdapter;
    private LinearLayout none_view;
    /**
     * 1-based number of the page most recently requested; the callbacks read it to choose between
     * replacing and appending.
     */
    private int page = 1;
    private SpringView springView;
    /**
     * Rows of the list as fastjson JSONObjects, in server order across all loaded pages.
     */
    private ArrayList<Object> mArrayList = new ArrayList<Object>();
    /**
     * Becomes false once a short page arrives; only init sets it back to true.
     */
    private boolean loadmore = true;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_message_list);
        super.onCreate(savedInstanceState);
        none_view = findViewById(R.id.none_view);
        loading_view = findViewById(R.id.loading_view);
        mListView = findViewById(R.id.cashlog_listview);
        mListAdapter = new ListAdapter();
        mListView.setAdapter(mListAdapter);
        tv_nav_title.setText("消息列表");

        springView = findViewById(R.id.springView);
        DefaultHeader defaultHeader = new DefaultHeader(MyApplication.getContext());
        springView.setHeader(defaultHeader);
        DefaultFooter defaultFooter = new DefaultFooter(MyApplication.getContext());
        springView.setFooter(defaultFooter);
        // The header drives a full reload through init; the footer drives the next page.
        springView.setListener(new SpringView.OnFreshListener() {
            @Override
            public void onRefresh() {
                init();
            }

            @Override
            public void onLoadmore() {
                // When the last page has been reached the pull is ignored and page is not
                // advanced.
                if(loadmore){
                    page++;
                    try {
                        requestData();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        try {
            requestData();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the paging state before requesting, so the callback sees page 1 and replaces the list
     * instead of appending.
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
     * Posts the current page with limit 20 and the Authorization token, showing the loading
     * indicator until a response or an error arrives.
     */
    public void requestData() throws JSONException {
        JSONObject data = new JSONObject();
        data.put("page",page);
        data.put("limit",20);
        loading_view.show();
        AndroidNetworking.post("https://user.api.example/v1/user/notice/list")
                .addJSONObjectBody(data)
                .addHeaders("Authorization", StringUtils.getToken(true))
                .setTag("cash_log")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The pull animation and the loading indicator are stopped before the body
                        // is examined, so both end even on an error code.
                        springView.onFinishFreshAndLoad();
                        Log.d("app_debug",response.toString());
                        loading_view.hide();
                        com.alibaba.fastjson.JSONObject jsonObject = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
                        if(jsonObject.getIntValue("code")==200){
                            if(jsonObject.get("data")!=null){
                                JSONArray array = jsonObject.getJSONArray("data");
                                // Example: page 1 returns 20 rows, so loading stays enabled; page
                                // 2 returns 7, so the footer is disabled and the list holds 27
                                // rows.
                                if(array.size()<20){
                                    //最后一页
                                    loadmore = false;
                                    springView.setEnableFooter(false);
                                }
                                // Page 1 means a first load or a refresh, so older rows are
                                // dropped before the new ones are added.
                                if(page==1){
                                    //刷新
                                    mArrayList.clear();
                                }
                                mArrayList.addAll(array);
                                mListAdapter.notifyDataSetChanged();
                                if(!mArrayList.isEmpty()){
                                    none_view.setVisibility(View.GONE);
                                }
                            }else{
                                // A null data on page 1 empties the list and shows the empty view;
                                // on later pages nothing changes.
                                if(page==1){
                                    mArrayList.clear();
                                    mListAdapter.notifyDataSetChanged();
                                    none_view.setVisibility(View.VISIBLE);
                                }
                            }
                        }else{
                            // A failed load-more gives its page back, so the next pull asks for
                            // the same page again. Example: page goes to 3, the server answers
                            // with an error, page returns to 2.
                            if(page>1){
                                page--;
                            }
                            ToastUtil.show(MyApplication.getContext(),jsonObject.getString("msg"));
                        }
                    }

                    // The loading indicators are stopped and a failed load-more gives its page
                    // back, so the next pull asks for it again. The list is unchanged.
                    @Override
                    public void onError(ANError anError) {
                        springView.onFinishFreshAndLoad();
                        loading_view.hide();
                        if(page>1){
                            page--;
                        }
                    }
                });
    }

    /**
     * Adapter over mArrayList; each row shows a notice's name, time and unread marker.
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mViewHolder;
            // Rows are recycled: a new row is inflated and its ViewHolder stored in the tag only
            // the first time; reused rows take their holder back from the tag.
            if (convertView == null) {
                mViewHolder = new ViewHolder();
                convertView = View.inflate(MyApplication.getContext(), R.layout.message_cell, null);
                mViewHolder.bindView(convertView);
                convertView.setTag(mViewHolder);
            } else {
                mViewHolder = (ViewHolder) convertView.getTag();
            }
            // Each list element is one element of the server's data array, cast to a fastjson
            // JSONObject.
            final com.alibaba.fastjson.JSONObject jsonObject = (com.alibaba.fastjson.JSONObject) mArrayList.get(position);
            mViewHolder.tv_content.setText(jsonObject.getString("name"));
            // create_time is read as an int and passed as a string to MathUtils.timeStamp2Date
            // with a null format.
            mViewHolder.tv_time.setText(MathUtils.timeStamp2Date(""+jsonObject.getIntValue("create_time"),null));
            // Only status 1 shows the red point; recycled rows hide it explicitly so a previous
            // row's marker does not stay.
            if(jsonObject.getIntValue("status")==1){
                mViewHolder.red_point.setVisibility(View.VISIBLE);
            }else{
                mViewHolder.red_point.setVisibility(View.GONE);
            }
            // The listener is set on every bind because a recycled row must open the item now at
            // this position.
            mViewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MyApplication.getContext(),MessageDetailActivity.class);
                    // Passed under "id", the extra MessageDetailActivity reads for its request.
                    intent.putExtra("id",jsonObject.getIntValue("id"));
                    startActivity(intent);
                }
            });
            return convertView;
        }

        class ViewHolder {
            public LinearLayout container;
            public TextView tv_content;
            public TextView tv_time;
            public TextView red_point;
            /**
             * Looks the row's views up once, so getView doesn't have to search for them each time
             * a row is recycled.
             */
            public void bindView(View convertView){
                container = convertView.findViewById(R.id.container);
                tv_content = convertView.findViewById(R.id.tv_content);
                tv_time = convertView.findViewById(R.id.tv_time);
                red_point = convertView.findViewById(R.id.red_point);
            }
        }
    }
}
