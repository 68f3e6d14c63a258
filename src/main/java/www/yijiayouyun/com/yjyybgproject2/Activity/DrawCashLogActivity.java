/*
 * Lists the user's withdrawal applications and lets a rejected one be submitted again. requestData
 * fetches page 1 with 20 rows and appends them to mArrayList, which ListAdapter renders with a
 * label for each status. Rows with status 3 show the reason and a button that calls apply_again
 * with the row's id. After a successful reapply the list is cleared and loaded again, so the
 * changed status appears.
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

import com.alibaba.fastjson.JSONArray;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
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

// 提现记录
public class DrawCashLogActivity extends BaseActivity {

    private AVLoadingIndicatorView loading_view;
    private LinearLayout none_view;
    private ListView mListView;
    private ListAdapter mListAdapter;
    /**
     * Rows as fastjson objects. requestData only appends to this list, so a reload must clear it
     * first, as apply_again does.
     */
    private ArrayList<Object> mArrayList = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_draw_cashlog);
        super.onCreate(savedInstanceState);

        none_view = (LinearLayout) findViewById(R.id.none_view);
        loading_view = (AVLoadingIndicatorView) findViewById(R.id.loading_view);
        mListView = (ListView) findViewById(R.id.cashlog_listview);
        mListAdapter = new ListAdapter();
        mListView.setAdapter(mListAdapter);
        // The title view is looked up here and stored in the tv_nav_title field this class
        // inherits.
        tv_nav_title = (TextView) findViewById(R.id.tv_nav_title);
        tv_nav_title.setText("提现记录");

        try {
            requestData();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    // 请求列表
    public void requestData() throws JSONException{
        JSONObject jsonObject = new JSONObject();
        // Only the first 20 records are ever requested; this screen has no paging.
        jsonObject.put("page", 1);
        jsonObject.put("limit", 20);
        loading_view.show();
        AndroidNetworking.post("https://api.cashapp.example/v1/user/take/cash/list")
                .addJSONObjectBody(jsonObject) // posting json
                .addHeaders("Authorization", StringUtils.getToken(true))
                .setTag("draw_cash_log")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("draw_cash_log",response.toString());
                        loading_view.hide();
                        com.alibaba.fastjson.JSONObject jsonObject = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
                        int code = jsonObject.getIntValue("code");
                        if (code == 200) {
                            // A missing or empty data array shows none_view; nothing in this class
                            // hides it again.
                            if (jsonObject.get("data")!=null) {
                                JSONArray dataArray = jsonObject.getJSONArray("data");
                                if (!dataArray.isEmpty()) {
                                    mArrayList.addAll(dataArray);
                                    mListAdapter.notifyDataSetChanged();
                                } else {
                                    none_view.setVisibility(View.VISIBLE);
                                }
                            } else {
                                none_view.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // A non-200 code shows the server's msg and leaves the list as it was.
                            ToastUtil.show(MyApplication.getContext(),jsonObject.getString("msg"));
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        loading_view.hide();
                    }
                });
    }

    // 重新申请
    public void apply_again(int id) throws JSONException {
        // The body carries only the record id, which comes from the clicked row in ListAdapter.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        AndroidNetworking.post("https://api.cashapp.example/v1/user/take/cash/reapply")
                .addJSONObjectBody(jsonObject) // posting json
                .addHeaders("Authorization", StringUtils.getToken(true))
                .setTag("draw_cash_log")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("draw_cash_log",response.toString());
                        com.alibaba.fastjson.JSONObject jsonObject = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
                        int code = jsonObject.getIntValue("code");
                        if (code == 200) {
                            ToastUtil.show(MyApplication.getContext(),"重新申请成功");
                            try {
                                // The list is emptied and redrawn before reloading, because
                                // requestData appends to whatever mArrayList holds. Without the
                                // clear, every row would appear twice.
                                mArrayList.clear();
                                mListAdapter.notifyDataSetChanged();
                                requestData();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // A rejected reapply shows the server's msg and leaves the list
                            // unchanged.
                            ToastUtil.show(MyApplication.getContext(),jsonObject.getString("msg"));
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        loading_view.hide();
                    }
                });
    }

    // 提现记录列表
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
        public View getView(int i, View view, ViewGroup viewGroup) {

            ViewHolder holder;
            // Row views are recycled: a new view stores its ViewHolder as the tag, and a reused
            // view returns it.
            if (view == null) {
                holder = new ViewHolder();
                view = View.inflate(MyApplication.getContext(), R.layout.draw_cashlog_item, null);
                holder.bindView(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final com.alibaba.fastjson.JSONObject jsonObject = (com.alibaba.fastjson.JSONObject) mArrayList.get(i);

            // The reason text, the button's visibility and its listener are reset for every row
            // first. A recycled view may still show a rejected row's reason and button, and only
            // status 3 turns them back on.
            holder.tv_remark.setText("");

            int status = jsonObject.getIntValue("status");

            holder.apply_again_btn.setVisibility(View.GONE);
            holder.apply_again_btn.setOnClickListener(null);

            // Statuses 1, 2 and 3 each get their own label; only 3 adds the admin_memo reason and
            // the reapply button.
            if (status == 1) {
                holder.tv_status.setText("正在处理");
            } else if (status == 2) {
                holder.tv_status.setText("已打款");
            } else if (status == 3) {
                holder.tv_status.setText("已拒绝");
                holder.tv_remark.setText("理由：" + jsonObject.getString("admin_memo"));
                holder.apply_again_btn.setVisibility(View.VISIBLE);
                holder.apply_again_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // The id is read from the row captured when this view was bound, and
                            // the listener is replaced on every bind. The button therefore
                            // reapplies for the row it is shown on.
                            apply_again(jsonObject.getIntValue("id"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            // create_time is read as an int (0 if absent) and turned into a string for
            // MathUtils.timeStamp2Date.
            holder.tv_cash_time.setText(MathUtils.timeStamp2Date("" + jsonObject.getIntValue("create_time"),null));

            // The amount is formatted by StringUtils.priceText with no sign prefix.
            int cash = jsonObject.getIntValue("cash");
            if (cash>0) {
                holder.tv_cash.setText(StringUtils.priceText(cash));
            } else {
                holder.tv_cash.setText(StringUtils.priceText(cash));
            }

            return view;
        }

        /**
         * Holds a row's child views, found once in bindView when the row view is inflated.
         */
        class ViewHolder {
            public TextView tv_status;
            public TextView tv_cash_time;
            public TextView tv_cash;
            public TextView tv_remark;
            public TextView apply_again_btn;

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
