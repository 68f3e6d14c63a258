/*
 * Shows the signed-in user's income and expense records as a paged list, along with the current
 * cash balance, and opens DrawCashActivity. requestData posts the current page with 20 rows per
 * page and merges the returned rows into mArrayList, which ListAdapter renders. The SpringView
 * header resets paging through init, and the footer advances page. reqUserInfo fetches the balance
 * separately, on create and on every resume. Both requests send the token from
 * StringUtils.getToken(true) and re-parse the org.json response with fastjson before reading code,
 * data and msg.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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

// 收支明细
public class CashLogActivity extends BaseActivity{

    private ListView mListView;
    private ListAdapter mListAdapter;
    private LinearLayout white_back_btn;
    private TextView tv_nav_title;
    private LinearLayout none_view;
    private LinearLayout tixian_btn;
    private TextView tv_can_cash;
    private AVLoadingIndicatorView loading_view;
    private SpringView springView;
    /**
     * Number of the page to request, starting at 1. It is raised before a load-more request and
     * lowered again if that request fails, so a failed page is asked for again on the next
     * load-more.
     */
    private int page = 1;
    /**
     * Set to false once a page returns fewer than 20 rows; while it is false, pulling the footer
     * sends no request.
     */
    private boolean loadmore = true;
    /**
     * Rows of the list as fastjson objects. requestData writes them and ListAdapter reads them, so
     * every change here is followed by notifyDataSetChanged.
     */
    private ArrayList<Object> mArrayList = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so any views the base class looks up during its
        // onCreate come from this layout.
        setContentView(R.layout.activity_cashlog);
        super.onCreate(savedInstanceState);

        none_view = (LinearLayout) findViewById(R.id.none_view);
        tixian_btn = (LinearLayout) findViewById(R.id.tixian_btn);
        white_back_btn = (LinearLayout) findViewById(R.id.white_back_btn);
        loading_view = (AVLoadingIndicatorView) findViewById(R.id.loading_view);
        tv_can_cash = (TextView) findViewById(R.id.tv_can_cash);
        mListView = (ListView) findViewById(R.id.cashlog_listview);
        mListAdapter = new ListAdapter();
        mListView.setAdapter(mListAdapter);

        tv_nav_title = (TextView) findViewById(R.id.tv_nav_title);
        tv_nav_title.setText("收支明细");

        white_back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        tixian_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MyApplication.getContext(),DrawCashActivity.class);
                startActivity(intent);
            }
        });

        springView = (SpringView) findViewById(R.id.springView);

        springView.setHeader(new DefaultHeader(MyApplication.getContext()));
        springView.setFooter(new DefaultFooter(MyApplication.getContext()));

        springView.setListener(new SpringView.OnFreshListener() {
            @Override
            public void onRefresh() {
                //刷新
                init();
            }

            @Override
            public void onLoadmore() {
                //加载更多
                if (loadmore) {
                    // The page is advanced before the request is sent, because requestData reads
                    // the field when it builds the body; its failure paths undo this step.
                    // Example: with pages 1 and 2 loaded, page becomes 3, and if that request
                    // fails it returns to 2.
                    page++;
                    try {
                        requestData();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // First load; page is still 1 here, so the response replaces the list rather than
        // appending to it.
        try {
            requestData();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        reqUserInfo();

    }

    /**
     * Pull-to-refresh puts paging back to its starting state (footer on, loadmore true, page 1)
     * before requesting. The response then clears the list, and a footer disabled by a short last
     * page works again.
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

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs after onCreate and whenever the screen comes back to the front, so the
        // balance is fetched again after returning from DrawCashActivity.
        reqUserInfo();
    }

    /**
     * Fetches the user info and shows data.cash, formatted by StringUtils.priceText, in
     * tv_can_cash. A non-200 code shows the server's msg as a toast, and a network error leaves
     * the old balance on screen.
     */
    public void reqUserInfo() {
        JSONObject jsonObject = new JSONObject();
        AndroidNetworking.post("https://api.cashapp.example/v1/user/info")
                .addHeaders("Authorization", StringUtils.getToken(true))
                .addJSONObjectBody(jsonObject) // posting json
                .setTag("userinfo")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("userinfo_response",response.toString());
                        // The org.json response is turned into text and parsed again with
                        // fastjson. Its getIntValue gives 0 for a missing code, so a response
                        // without code lands in the toast branch.
                        com.alibaba.fastjson.JSONObject jsonObject1 = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
                        int code = jsonObject1.getIntValue("code");
                        if (code == 200) {
                            com.alibaba.fastjson.JSONObject dataObject = jsonObject1.getJSONObject("data");
                            dataObject.getJSONObject("user");
                            // The balance label changes only when data carries cash.
                            if (dataObject.get("cash") != null) {
                                tv_can_cash.setText(StringUtils.priceText(dataObject.getIntValue("cash")));
                            }
                        } else {
                            ToastUtil.show(MyApplication.getContext(), jsonObject1.getString("msg"));
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                    }
                });
    }

    // 请求列表
    public void requestData() throws JSONException{
        // The body holds the current page and the fixed page size of 20. The same 20 is the
        // threshold below which a response counts as the last page.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("page", page);
        jsonObject.put("limit", 20);
        loading_view.show();
        AndroidNetworking.post("https://api.cashapp.example/v1/user/cash/log/list")
                .addJSONObjectBody(jsonObject) // posting json
                .addHeaders("Authorization", StringUtils.getToken(true))
                .setTag("cash_log")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Every response, success or not, ends the header or footer animation so
                        // the next pull can start.
                        springView.onFinishFreshAndLoad();
                        Log.d("cash_log",response.toString());
                        loading_view.hide();
                        com.alibaba.fastjson.JSONObject jsonObject = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
                        int code = jsonObject.getIntValue("code");
                        if (code == 200) {
                            if (jsonObject.get("data")!=null) {
                                JSONArray dataArray = jsonObject.getJSONArray("data");
                                // Example: with 45 rows on the server, pages 1 and 2 return 20
                                // each and page 3 returns 5. That turns load-more off and hides
                                // the footer until the next refresh.
                                if (dataArray.size() < 20) {
                                    loadmore = false;
                                    springView.setEnableFooter(false);
                                }
                                // Page 1 comes from onCreate or a refresh, so it replaces the
                                // rows; later pages append to them.
                                if (page == 1) {
                                    mArrayList.clear();
                                }
                                mArrayList.addAll(dataArray);
                                mListAdapter.notifyDataSetChanged();
                                // none_view is hidden once the list holds rows. It is shown only
                                // in the branch below, where data is absent on page 1.
                                if (!mArrayList.isEmpty()) {
                                    none_view.setVisibility(View.GONE);
                                }
                            } else {
                                if (page == 1) {
                                    mArrayList.clear();
                                    mListAdapter.notifyDataSetChanged();
                                    none_view.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            // A rejected load-more rolls page back so the same page is requested
                            // next time; page 1 is never lowered.
                            if (page > 1) {
                                page--;
                            }
                            ToastUtil.show(MyApplication.getContext(),jsonObject.getString("msg"));
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // Same cleanup as a rejected response, but without a toast.
                        springView.onFinishFreshAndLoad();
                        loading_view.hide();
                        if (page > 1) {
                            page--;
                        }
                    }
                });
    }

    // 收支明细列表
    class ListAdapter extends BaseAdapter {
        /**
         * Row count and items come straight from mArrayList, and a row's id is its position.
         */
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
            // Row views are recycled. A new view gets a ViewHolder stored as its tag, and a reused
            // view hands that holder back, so the lookups by id happen once per view.
            if (view == null) {
                holder = new ViewHolder();
                view = View.inflate(MyApplication.getContext(), R.layout.cashlog_item, null);
                holder.bindView(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // Rows are fastjson JSONObjects because fastjson's JSONArray holds object elements
            // that way. The cast depends on data being an array of objects.
            final com.alibaba.fastjson.JSONObject jsonObject = (com.alibaba.fastjson.JSONObject) mArrayList.get(i);

            holder.tv_cash_name.setText(jsonObject.getString("remark"));

            // create_time is read as an int (0 if absent) and turned into a string for
            // MathUtils.timeStamp2Date.
            holder.tv_cash_time.setText(MathUtils.timeStamp2Date("" + jsonObject.getIntValue("create_time"),null));

            int cash = jsonObject.getIntValue("cash");
            // Only positive amounts get a "+" prefix; zero and negative amounts appear as
            // priceText returns them. Example: 150 is shown as "+" followed by priceText(150).
            if (cash>0) {
                holder.tv_cash.setText("+"+StringUtils.priceText(cash));
            } else {
                holder.tv_cash.setText(StringUtils.priceText(cash));
            }

            // Both branches set the click listener and the arrow, because a recycled view still
            // carries the previous row's settings. A row with notice_id opens
            // MessageDetailActivity with that id as the int extra "id".
            if (jsonObject.get("notice_id")!=null) {
                // 有详情
                holder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(MyApplication.getContext(),MessageDetailActivity.class);
                        intent.putExtra("id",jsonObject.getIntValue("notice_id"));
                        startActivity(intent);
                    }
                });
                holder.right_arrow.setVisibility(View.VISIBLE);
            } else {
                // 没有详情
                holder.container.setOnClickListener(null);
                holder.right_arrow.setVisibility(View.GONE);
            }

            return view;
        }

        /**
         * Holds a row's child views, found once in bindView when the row view is inflated.
         */
        class ViewHolder {
            public TextView tv_cash_name;
            public TextView tv_cash_time;
            public TextView tv_cash;
            public LinearLayout container;
            public ImageView right_arrow;

            public void bindView(View view) {
                tv_cash_name = (TextView) view.findViewById(R.id.tv_cash_name);
                tv_cash_time = (TextView) view.findViewById(R.id.tv_cash_time);
                tv_cash = (TextView) view.findViewById(R.id.tv_cash);
                container = (LinearLayout) view.findViewById(R.id.container);
                right_arrow = (ImageView) view.findViewById(R.id.right_arrow);
            }
        }
    }

}
