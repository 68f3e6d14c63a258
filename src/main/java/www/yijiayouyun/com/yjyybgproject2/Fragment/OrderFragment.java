/*
 * Shows one status-filtered, paged list of orders fetched from a trade-list endpoint and lets the
 * user pay for an order or open its detail. Pull-to-refresh resets page to 1 and load-more
 * increments it before requestData posts it. A failed later page rolls page back so the same page
 * is asked for again. Response rows are kept as fastjson objects in mArrayList, which ListAdapter
 * renders, building one sub-row per nonzero count in an order's config and using check to total
 * the matching done_num values from its task_list.
 */
package www.yijiayouyun.com.yjyybgproject2.Fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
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
import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.liaoinstan.springview.container.DefaultFooter;
import com.liaoinstan.springview.container.DefaultHeader;
import com.liaoinstan.springview.widget.SpringView;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import www.yijiayouyun.com.yjyybgproject2.Activity.MySplashActivity;
import www.yijiayouyun.com.yjyybgproject2.Activity.OrderDetailActivity;
import www.yijiayouyun.com.yjyybgproject2.Base.MyApplication;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.MathUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.StringUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.ToastUtil;
import www.yijiayouyun.com.yjyybgproject2.utils.WXUtils;

public class OrderFragment extends Fragment {
    private LinearLayout none_view;
    private AVLoadingIndicatorView loading_view;
    private ListView listView;
    private ListAdapter mListAdapter;
    /**
     * Holds fastjson JSONObject rows straight from the "data" array. getView casts each element
     * back to a JSONObject, so nothing else may be added here.
     */
    private ArrayList<Object> mArrayList = new ArrayList<>();
    private SpringView springView;
    /**
     * One-based page number that requestData sends. The refresh and load-more listeners set it
     * before each request, and a failed request steps it back by one.
     */
    private int page = 1;
    /**
     * Turns false once a page returns fewer than 10 rows, which stops load-more from paging
     * further; only a refresh sets it back to true.
     */
    private boolean loadmore = true;
    /**
     * Full-screen image preview. A splash thumbnail's click shows it and tapping the photo hides
     * it again.
     */
    private PhotoView photo_view;
    /**
     * Filter sent as "status" in every list request, read once from the fragment arguments.
     */
    private int mStatus = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_order, null, false);
        none_view = rootView.findViewById(R.id.none_view);
        loading_view = rootView.findViewById(R.id.loading_view);//找到加载框
        listView = rootView.findViewById(R.id.order_listview);
        mListAdapter = new ListAdapter();
        listView.setAdapter(mListAdapter);
        springView = rootView.findViewById(R.id.springView);
        photo_view = rootView.findViewById(R.id.photo_view);
        // The tapped ImageView passed in is photo_view itself, so hiding it closes the preview.
        photo_view.setOnPhotoTapListener(new OnPhotoTapListener() {
            @Override
            public void onPhotoTap(ImageView view, float x, float y) {
                view.setVisibility(View.GONE);
            }
        });
        springView.setHeader(new DefaultHeader(MyApplication.getContext()));
        springView.setFooter(new DefaultFooter(MyApplication.getContext()));
        springView.setListener(new SpringView.OnFreshListener() {
            @Override
            public void onRefresh() {
                // A short page may have disabled the footer, so a refresh turns it back on along
                // with loadmore before reloading page 1.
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
            public void onLoadmore() {
                // When no further pages exist, the pull does not change page and no request is
                // sent.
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
        // getArguments() returns null if the fragment was created without arguments. getInt
        // returns 0 when "status" is absent, so 0 is sent as the filter.
        Bundle bundle = getArguments();
        mStatus = bundle.getInt("status");
        try {
            // First load of page 1; the list stays empty until this response arrives.
            requestData();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rootView;
    }

    /**
     * Posts {page, limit: 10, status} with the auth token and merges the reply into mArrayList.
     * The limit of 10 must match the "< 10" test in onResponse. For example, 23 orders arrive as
     * pages of 10, 10 and 3, and only the third disables load-more.
     */
    public void requestData() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("page", page);
        json.put("limit", 10);
        json.put("status", mStatus);
        // Hidden again in both onResponse and onError, so the spinner stops whichever way the call
        // ends.
        loading_view.show();
        AndroidNetworking.post("https://user.api.example/v1/trade/list")
                .addJSONObjectBody(json)
                .addHeaders("Authorization", StringUtils.getToken(true))
                .setTag("my_trade_list")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("order_list", "" + response.toString());
                        loading_view.hide();
                        // Stops the header or footer animation before parsing, so the pull state
                        // ends even when the reply has a non-200 code.
                        springView.onFinishFreshAndLoad();
                        // The org.json reply is reparsed with fastjson so the rows can be stored
                        // and read with getIntValue, getJSONObject and getJSONArray. getIntValue
                        // gives 0 when "code" is absent, which takes the error branch.
                        com.alibaba.fastjson.JSONObject jsonObject = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
                        int code = jsonObject.getIntValue("code");
                        // For any code other than 200, the server message is shown, the current
                        // list stays unchanged and a failed later page is asked for again.
                        if (code == 200) {
                            if (jsonObject.get("data") != null) {
                                JSONArray resultArray = jsonObject.getJSONArray("data");
                                // Page 1 replaces the list and decides whether the empty view
                                // shows; later pages only append.
                                if (page == 1) {
                                    mArrayList.clear();
                                    none_view.setVisibility(resultArray.size() == 0 ? View.VISIBLE : View.GONE);
                                }
                                mArrayList.addAll(resultArray);
                                mListAdapter.notifyDataSetChanged();
                                // Fewer than 10 rows means this was the last page, so both the
                                // flag and the footer are switched off.
                                if (resultArray.size() < 10) {
                                    loadmore = false;
                                    springView.setEnableFooter(false);
                                }
                            } else {
                                // When "data" is null on page 1, the list is cleared, the empty
                                // view shows and the footer is re-enabled. A later page keeps the
                                // rows already loaded.
                                if (page == 1) {
                                    springView.setEnableFooter(true);
                                    none_view.setVisibility(View.VISIBLE);
                                    mArrayList.clear();
                                }
                                mListAdapter.notifyDataSetChanged();
                            }
                        } else {
                            // Rolling page back means the next load-more asks for the failed page
                            // again. For example, a failed page 3 leaves page at 2, and the next
                            // pull requests 3 again. Page 1 is never stepped below 1.
                            if (page > 1) {
                                page--;
                            }
                            ToastUtil.show(MyApplication.getContext(), jsonObject.getString("msg"));
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        springView.onFinishFreshAndLoad();
                        loading_view.hide();
                        // Network failures get the same page rollback as a non-200 code, but show
                        // no message.
                        if (page > 1) {
                            page--;
                        }
                    }
                });
    }

    /**
     * Asks the server for WeChat payment parameters for one order id and hands "data.wxpay_params"
     * to WXUtils.wxPay. A non-200 code shows the server message instead. Called only from the pay
     * button, which is visible for status 1 orders.
     */
    private void pay_again(int order_id) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", order_id);
        loading_view.show();
        AndroidNetworking.post("https://user.api.example/v1/trade/wxpay/params")
                .addJSONObjectBody(json)
                .addHeaders("Authorization", StringUtils.getToken(true))
                .setTag("pay_again")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        loading_view.hide();
                        Log.d("pay_again", response.toString());
                        com.alibaba.fastjson.JSONObject jsonObject = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
                        int code = jsonObject.getIntValue("code");
                        if (code == 200) {
                            // Reads nested objects without null checks, so a 200 reply must
                            // contain "data" with a "wxpay_params" object.
                            com.alibaba.fastjson.JSONObject result = jsonObject.getJSONObject("data");
                            WXUtils.wxPay(result.getJSONObject("wxpay_params"), null);
                        } else {
                            ToastUtil.show(MyApplication.getContext(), jsonObject.getString("msg"));
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // On a network error only the spinner is hidden; the user gets no message.
                        loading_view.hide();
                    }
                });
    }

    // Sums done_num of the tasks that have no config or whose config enables the given type
    private int check(String type, JSONArray resultArray) {
        // Returns 0 for a null or empty task list. Each task must hold a "config" object, and each
        // config value must be a Boolean, because the cast unboxes it. Example: tasks {config {},
        // done_num 2}, {config {need_view: true, need_like: false}, done_num 3} and {config
        // {need_view: false}, done_num 5} give 5 for "need_view" and 2 for "need_like".
        int done = 0;
        if (resultArray != null && resultArray.size() > 0) {
            // Copying into a JSONObject array requires every task_list element to be a JSON
            // object.
            for (com.alibaba.fastjson.JSONObject o : resultArray.toArray(new com.alibaba.fastjson.JSONObject[0])) {
                com.alibaba.fastjson.JSONObject work = o.getJSONObject("config");
                // An empty config counts the task toward every type, which is why the same task
                // can add to several sub-rows.
                if (work.isEmpty()) {
                    done += o.getIntValue("done_num");
                } else {
                    // A config key appears at most once, so each of a task's keys that equals type
                    // and is true adds that task's done_num one time.
                    for (Map.Entry<String, Object> entry : work.entrySet()) {
                        boolean enabled = (boolean) entry.getValue();
                        if (type.equals(entry.getKey())) {
                            if (enabled) {
                                done += o.getIntValue("done_num");
                            }
                        } else if (type.equals(entry.getKey())) {
                            if (enabled) {
                                done += o.getIntValue("done_num");
                            }
                        } else if (type.equals(entry.getKey())) {
                            if (enabled) {
                                done += o.getIntValue("done_num");
                            }
                        } else if (type.equals(entry.getKey())) {
                            if (enabled) {
                                done += o.getIntValue("done_num");
                            }
                        } else {
                            if (type.equals(entry.getKey())) {
                                if (enabled) {
                                    done += o.getIntValue("done_num");
                                }
                            }
                        }

                    }
                }
            }
            return done;
        }
        return 0;
    }

    /**
     * Reads mArrayList directly, so every change to that list must be followed by
     * notifyDataSetChanged, as requestData does.
     */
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
            // The position doubles as the id, so ids are not stable across refreshes.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when the ListView has none to recycle. Its ViewHolder is
            // stored as the tag so recycled rows skip the findViewById calls.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(MyApplication.getContext(), R.layout.order_cell, null);
                holder.bindView(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final com.alibaba.fastjson.JSONObject orderInfo = (com.alibaba.fastjson.JSONObject) mArrayList.get(position);
            final int order_id = orderInfo.getIntValue("id");
            final int status = orderInfo.getIntValue("status");
            // Visibility is set in both branches because a recycled row may still show the button
            // from an earlier order.
            if (status == 1) {
                holder.tv_order_pay_btn.setVisibility(View.VISIBLE);
            } else {
                holder.tv_order_pay_btn.setVisibility(View.GONE);
            }
            // The listener is replaced on every bind so the captured order_id belongs to the order
            // now shown, not one the row displayed before.
            holder.tv_order_pay_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        pay_again(order_id);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            final int type = orderInfo.getIntValue("type");
            // Type 3 orders are labelled as splash ads, and their detail button always goes
            // through MySplashActivity.go_scheme with the matter's scheme_path, whatever the
            // status.
            if (type == 3) {
                holder.order_name.setText("开屏广告");
                holder.tv_order_detail_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        com.alibaba.fastjson.JSONObject temInfo = orderInfo.getJSONObject("matter");
                        com.alibaba.fastjson.JSONObject temConfig = temInfo.getJSONObject("config");
                        String scheme_path = temConfig.getString("scheme_path");
                        MySplashActivity.go_scheme(MyApplication.getContext(), scheme_path);
                    }
                });
            } else {
                holder.order_name.setText("抖音业务");
                holder.tv_order_detail_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Status 1 orders open matter.config.scheme_path as an ACTION_VIEW intent,
                        // with NEW_TASK and CLEAR_TASK set. Any other status opens
                        // OrderDetailActivity with the order id.
                        if (status == 1) {
                            com.alibaba.fastjson.JSONObject temInfo = orderInfo.getJSONObject("matter");
                            com.alibaba.fastjson.JSONObject temConfig = temInfo.getJSONObject("config");
                            String scheme_path = temConfig.getString("scheme_path");
                            Uri data = Uri.parse(scheme_path);
                            Intent intent = new Intent(Intent.ACTION_VIEW, data);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(MyApplication.getContext(), OrderDetailActivity.class);
                            intent.putExtra("order_id", order_id);
                            startActivity(intent);
                        }
                    }
                });
            }
            holder.tv_order_sn.setText("订单编号：" + orderInfo.getString("sn"));
            // create_time is passed to MathUtils.timeStamp2Date as a decimal string; an absent
            // field becomes "0".
            holder.tv_order_createtime.setText("下单时间：" + MathUtils.timeStamp2Date("" + orderInfo.getIntValue("create_time"), null));
            // Recycled rows still hold the sub-rows of their previous order, and without clearing
            // them the new ones would be appended after the old.
            holder.order_item_container.removeAllViews();
            com.alibaba.fastjson.JSONObject config = orderInfo.getJSONObject("config");
            com.alibaba.fastjson.JSONObject temInfo = orderInfo.getJSONObject("matter");
            // Read for every order, so each row must carry "matter" with a "config" object, or
            // this line fails before any sub-row is built.
            final com.alibaba.fastjson.JSONObject temConfig = temInfo.getJSONObject("config");
            final JSONArray resultArray = orderInfo.getJSONArray("task_list");
            int view_done = 0;
            // Each config entry whose value is a nonzero integer gets one sub-row. A value that is
            // not an integer string makes parseInt throw NumberFormatException. A key outside the
            // five handled below still adds a sub-row, with empty title and count.
            for (Map.Entry<String, Object> entry : config.entrySet()) {
                Object value = entry.getValue();
                if (value != null && !TextUtils.isEmpty("" + value)) {
                    int itemNum = Integer.parseInt("" + value);
                    if (itemNum != 0) {
                        View orderItemView = View.inflate(MyApplication.getContext(), R.layout.order_item, null);
                        ImageView iv_splash_img = orderItemView.findViewById(R.id.iv_splash_img);
                        ImageView iv_item_img = orderItemView.findViewById(R.id.iv_item_img);
                        TextView tv_done_num = orderItemView.findViewById(R.id.tv_done_num);
                        TextView tv_item_title = orderItemView.findViewById(R.id.tv_item_title);
                        TextView tv_item_count = orderItemView.findViewById(R.id.tv_item_count);
                        String tv_title_value = "";
                        String tv_count_value = "";
                        // Each count key is paired with the task-config flag that check sums:
                        // view_num with need_view, comment_num with need_comment, like_num with
                        // need_like, trans_num with need_trans and focus_num with need_focus.
                        if ("view_num".equals(entry.getKey())) {
                            iv_item_img.setImageResource(R.drawable.zhenrenwanbo);
                            tv_count_value = "数量：" + entry.getValue() + "个";
                            view_done = check("need_view", resultArray);
                            // The done line is set only for a nonzero total; since the sub-row is
                            // freshly inflated, a zero total keeps the layout's default text.
                            if (view_done != 0) {
                                tv_done_num.setText("已完成：" + view_done);
                            }
                            // Splash-ad orders swap the fixed icon for a thumbnail loaded from the
                            // CDN base plus the matter's file_path. The icon stays INVISIBLE
                            // rather than GONE, so the row keeps its layout space.
                            if (type == 3) {
                                iv_splash_img.setVisibility(View.VISIBLE);
                                iv_item_img.setVisibility(View.INVISIBLE);
                                Glide.with(MyApplication.getContext()).load("https://media.cdn.example" + temConfig.getString("file_path")).into(iv_splash_img);
                                iv_splash_img.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        photo_view.setVisibility(View.VISIBLE);
                                        // Loads the same image again into the full-screen
                                        // photo_view that the fragment's tap listener hides.
                                        Glide.with(MyApplication.getContext()).load("https://media.cdn.example" + temConfig.getString("file_path")).into(photo_view);
                                    }
                                });
                                tv_title_value = "开屏广告";
                            } else {
                                iv_splash_img.setVisibility(View.INVISIBLE);
                                iv_item_img.setVisibility(View.VISIBLE);
                                tv_title_value = "真人完播（带截图）";
                            }
                        } else if ("comment_num".equals(entry.getKey())) {
                            iv_item_img.setImageResource(R.drawable.zhenrenpinglun);
                            tv_title_value = "真人评论（带截图）";
                            tv_count_value = "数量：" + entry.getValue() + "个";
                            int comment_done = check("need_comment", resultArray);
                            if (comment_done != 0) {
                                tv_done_num.setText("已完成：" + comment_done);
                            }
                        } else if ("like_num".equals(entry.getKey())) {
                            iv_item_img.setImageResource(R.drawable.zhenrendianzan);
                            tv_title_value = "真人点赞（带截图）";
                            tv_count_value = "数量：" + entry.getValue() + "个";
                            int like_done = check("need_like", resultArray);
                            if (like_done != 0) {
                                tv_done_num.setText("已完成：" + like_done);
                            }
                        } else if ("trans_num".equals(entry.getKey())) {
                            iv_item_img.setImageResource(R.drawable.zhenrenzhuanfa);
                            tv_title_value = "真人转发（带截图）";
                            tv_count_value = "数量：" + entry.getValue() + "个";
                            int trans_done = check("need_trans", resultArray);
                            if (trans_done != 0) {
                                tv_done_num.setText("已完成：" + trans_done);
                            }
                        } else if ("focus_num".equals(entry.getKey())) {
                            iv_item_img.setImageResource(R.drawable.zhenrenfensi);
                            tv_title_value = "真人关注（带截图）";
                            tv_count_value = "数量：" + entry.getValue() + "个";
                            int focus_done = check("need_focus", resultArray);
                            if (focus_done != 0) {
                                tv_done_num.setText("已完成：" + focus_done);
                            }
                        }
                        // Title and count are set after the branch, so a sub-row whose key matched
                        // no branch gets empty strings.
                        tv_item_title.setText(tv_title_value);
                        tv_item_count.setText(tv_count_value);
                        holder.order_item_container.addView(orderItemView);
                    }
                }
            }
            return convertView;
        }

        /**
         * Caches the fixed views of one order_cell row. bindView must run once on a freshly
         * inflated row before the holder is stored as its tag.
         */
        class ViewHolder {

            public TextView tv_order_sn;
            public LinearLayout order_item_container;
            public TextView tv_order_createtime;
            public TextView tv_order_detail_btn;
            public TextView tv_order_pay_btn;
            public TextView order_name;

            /**
             * The ids must exist in order_cell, because getView uses these fields without null
             * checks.
             */
            public void bindView(View view) {
                tv_order_sn = view.findViewById(R.id.tv_order_sn);
                order_item_container = view.findViewById(R.id.order_item_container);
                tv_order_createtime = view.findViewById(R.id.tv_order_createtime);
                tv_order_detail_btn = view.findViewById(R.id.tv_order_detail_btn);
                tv_order_pay_btn = view.findViewById(R.id.tv_order_pay_btn);
                order_name = view.findViewById(R.id.order_name);
            }
        }
    }
}
