/*
 * Shows the signed-in user's points history as a list that loads 20 records per page from a server
 * endpoint. The first page loads when the screen opens. Pulling down reloads page 1, and pulling
 * up asks for the next page. requestData is the single request path for all three, and its
 * callback keeps the shared page counter, the loadmore flag and the row list consistent with one
 * another. ListAdapter draws each stored JSON record as one row.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import android.graphics.Color;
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

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import www.yijiayouyun.com.yjyybgproject2.Base.BaseActivity;
import www.yijiayouyun.com.yjyybgproject2.Base.MyApplication;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.MathUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.StringUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.ToastUtil;

public class JinbiExchargeLogActivity extends BaseActivity {

    private LinearLayout none_view;
    private AVLoadingIndicatorView loading_view;

    private ListView mListView;
    private ListAdapter mListAdapter;
    /**
     * The 1-based page number sent with the next request. onLoadmore raises it before a request,
     * and it is lowered again if that request fails or the server returns a non-200 code.
     */
    private int page = 1;
    /**
     * Set to false once a page comes back with fewer than 20 records. onLoadmore then stops asking
     * for further pages until init sets it back to true.
     */
    private boolean loadmore = true;
    /**
     * Holds fastjson JSONObject elements copied from each response's data array, in page order.
     * The adapter reads this list directly.
     */
    private ArrayList<Object> mArrayList = new ArrayList<>();


    private SpringView springView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_jinbi_excharge_log);
        super.onCreate(savedInstanceState);

        none_view = (LinearLayout) this.findViewById(R.id.none_view);
        loading_view = (AVLoadingIndicatorView) this.findViewById(R.id.loading_view);

        mListView = (ListView) this.findViewById(R.id.cashlog_listview);
        mListAdapter = new ListAdapter();
        mListView.setAdapter(mListAdapter);

        tv_nav_title = (TextView) findViewById(R.id.tv_nav_title);
        tv_nav_title.setText("金币明细");

        springView = (SpringView) findViewById(R.id.springView);
        springView.setHeader(new DefaultHeader(MyApplication.getContext()));
        springView.setFooter(new DefaultFooter(MyApplication.getContext()));
        springView.setListener(new SpringView.OnFreshListener() {
            @Override
            public void onRefresh() {
                // A pull-down resets paging through init, so the whole list is replaced from page
                // 1.
                init();
            }

            @Override
            public void onLoadmore() {
                // page is raised before the request, so requestData sends the next page number;
                // for example, after page 2 it sends page 3.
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
        try {
            // First load when the screen opens, with page still at its initial value of 1.
            requestData();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the footer and loadmore back on before reloading page 1. A list that ended earlier can
     * therefore page again after a refresh.
     */
    public void init() {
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
     * Posts the current page and the fixed limit of 20 as a JSON body, with an Authorization
     * header from StringUtils.getToken(true). The result is merged into mArrayList on the response
     * callback. Callers must set page first. JSONException comes only from building the body.
     */
    public void requestData() throws JSONException {
        String cash_log_url = "https://api.example/v1/user/points/log/list";
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("page", page);
        jsonObject.put("limit", 20);

        // Shown before every request, whether it is the first load, a refresh or a load-more, and
        // hidden again in both callbacks.
        loading_view.show();
        AndroidNetworking.post(cash_log_url)
                .addJSONObjectBody(jsonObject)
                .addHeaders("Authorization", StringUtils.getToken(true))
                .setTag("cash_log")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Ends the refresh or load-more animation before the body is checked, so
                        // the pull gesture finishes on success and on a server-side error alike.
                        springView.onFinishFreshAndLoad();
                        Log.d("cash_log", response.toString());
                        loading_view.hide();
                        // The org.json response is turned into a string and re-parsed with
                        // fastjson, so the data array and its items are fastjson types. The
                        // adapter casts each item back to a fastjson JSONObject.
                        com.alibaba.fastjson.JSONObject body = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
                        if (body.getIntValue("code") == HttpURLConnection.HTTP_OK) {
                            if (body.get("data") != null) {
                                JSONArray array = body.getJSONArray("data");
                                // Any short page is treated as the last one. With 45 records,
                                // pages 1 and 2 return 20 each and page 3 returns 5, so paging
                                // stops after page 3.
                                if (array.size() < 20) {
                                    loadmore = false;
                                    springView.setEnableFooter(false);
                                }

                                // On page 1 the old rows are dropped before the new ones are
                                // added, so a refresh replaces the list instead of appending
                                // duplicates.
                                if (page == 1) mArrayList.clear();

                                mArrayList.addAll(array);
                                mListAdapter.notifyDataSetChanged();
                                // The empty view is only hidden here. An empty data array on page
                                // 1 clears the list but leaves none_view as it was.
                                if (!mArrayList.isEmpty()) none_view.setVisibility(View.GONE);
                            } else if (page == 1) {
                                mArrayList.clear();
                                mListAdapter.notifyDataSetChanged();
                                none_view.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (page > 1) page--;
                            ToastUtil.show(MyApplication.getContext(), body.getString("msg"));
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        springView.onFinishFreshAndLoad();
                        loading_view.hide();
                        // A failed load-more gives its page back, so the next pull asks for it again.
                        if (page > 1) page--;
                    }
                });
    }

    class ListAdapter extends BaseAdapter {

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
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            if (convertView == null) {
                holder = new ViewHolder();
                view = View.inflate(MyApplication.getContext(), R.layout.jinbi_excharge_log_item, null);
                holder.bindView(view);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            // Each item is a fastjson JSONObject put into mArrayList by requestData.
            com.alibaba.fastjson.JSONObject item = (com.alibaba.fastjson.JSONObject) mArrayList.get(position);
            int points = item.getIntValue("points");

            //status
            holder.tv_status.setText(points + "");
            // Positive amounts are shown in red. Zero and negative amounts are shown in green.
            if (points > 0) {
                holder.tv_status.setTextColor(Color.RED);
            } else {
                holder.tv_status.setTextColor(Color.GREEN);
            }

            // Rows are reused through convertView, so the button is hidden and its listener
            // cleared on every bind, not just when the row is first inflated.
            holder.apply_again_btn.setVisibility(View.GONE);
            holder.apply_again_btn.setOnClickListener(null);

            //时间
            holder.tv_cash_time.setText(MathUtils.timeStamp2Date(item.getIntValue("create_time") + "", null));
            holder.tv_cash.setText(item.getString("remark"));

            return view;
        }


        class ViewHolder {
            public TextView apply_again_btn;
            public TextView tv_status;
            public TextView tv_cash_time;
            public TextView tv_cash;
            public TextView tv_remark;

            public void bindView(View view) {
                apply_again_btn = (TextView) view.findViewById(R.id.apply_again_btn);
                tv_status = (TextView) view.findViewById(R.id.tv_status);
                tv_cash_time = (TextView) view.findViewById(R.id.tv_cash_time);
                tv_cash = (TextView) view.findViewById(R.id.tv_cash);
                tv_remark = (TextView) view.findViewById(R.id.tv_remark);
            }
        }
    }
}
