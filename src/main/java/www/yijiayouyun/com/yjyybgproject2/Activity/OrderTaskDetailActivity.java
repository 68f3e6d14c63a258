/*
 * Shows the paged log of submissions for one task, with the screenshots each one uploaded and
 * pending and done counts in the header. Intent extras supply the task id, total, title and an
 * admin flag. requestData posts the page and a limit to the log-list endpoint and either replaces
 * or extends mArrayList, which ListAdapter renders. The admin flag picks the auth token for every
 * request and switches each row's button between an admin rejection and a user appeal, both sent
 * through audit. Tapping a thumbnail loads it into a full-screen PhotoView that hides itself when
 * tapped.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;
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

public class OrderTaskDetailActivity extends BaseActivity {

    private ListView mListView;

    private SpringView springView;
    private ListAdapter mListAdapter;
    /**
     * Done count from the latest list response. It also feeds the descending row numbers in
     * getView.
     */
    private int mTaskDoneCount = 0;
    /**
     * Total from the "sum" extra, or 0 if it is absent. The pending count shown is this minus the
     * done count.
     */
    private int mTaskSum = 0;
    private TextView tv_task_log_title;
    private TextView tv_task_log_daiwancheng_count;
    private TextView tv_task_log_yiwancheng_count;
    private AVLoadingIndicatorView loading_view;
    private TextView tv_nav_title;
    /**
     * 1 selects admin mode: admin token, reject button and a clickable user id. Any other value
     * selects user mode.
     */
    private int is_admin = 0;
    /**
     * Full-screen viewer that thumbnail taps make visible. The tap listener set in onCreate makes
     * it invisible again.
     */
    private PhotoView photo_view;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_order_task_detail);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mTaskSum = intent.getIntExtra("sum", 0);
        is_admin = intent.getIntExtra("is_admin", 0);
        photo_view = findViewById(R.id.photo_view);
        // Tapping anywhere on the enlarged photo hides it, which uncovers the list again.
        photo_view.setOnPhotoTapListener(new OnPhotoTapListener() {
            @Override
            public void onPhotoTap(ImageView view, float x, float y) {
                view.setVisibility(View.GONE);
            }
        });
        springView = findViewById(R.id.springView);
        loading_view = findViewById(R.id.loading_view);
        tv_nav_title = findViewById(R.id.tv_nav_title);
        tv_nav_title.setText("查看截图");
        tv_task_log_title = findViewById(R.id.tv_task_log_title);
        tv_task_log_daiwancheng_count = findViewById(R.id.tv_task_log_daiwancheng_count);
        tv_task_log_yiwancheng_count = findViewById(R.id.tv_task_log_yiwancheng_count);
        tv_task_log_title.setText(intent.getStringExtra("title"));
        mListView = findViewById(R.id.order_detail_listview);
        mListAdapter = new ListAdapter();
        mListView.setAdapter(mListAdapter);
        // The header gives pull-to-refresh and the footer gives pull-up loading of the next page.
        springView.setHeader(new DefaultHeader(MyApplication.getContext()));
        springView.setFooter(new DefaultFooter(MyApplication.getContext()));
        springView.setListener(new SpringView.OnFreshListener() {
            @Override
            public void onRefresh() {
                // A refresh restarts at page 1 and turns the footer back on, because a short last
                // page may have turned it off.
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
                // The page number only advances while the previous page came back full.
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
        // Initial load of page 1 when the screen opens.
        try {
            requestData();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * page is 1-based and shared by the SpringView listener and requestData. loadmore is cleared
     * once a page returns fewer than 10 rows.
     */
    int page = 1;
    boolean loadmore = true;

    /**
     * Holds fastjson row objects from the response's data array. Only a page-1 response clears it.
     */
    private ArrayList<Object> mArrayList = new ArrayList<>();

    /**
     * The body carries task_id (0 if the extra is missing), the current page and a limit of 10.
     * The loading indicator stays up until onResponse or onError runs.
     */
    public void requestData() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("task_id", getIntent().getIntExtra("task_id", 0));
        object.put("page", page);
        object.put("limit", 10);
        loading_view.show();
        // The Authorization header uses the admin token when is_admin is 1 and the user token
        // otherwise.
        AndroidNetworking.post("https://user.backend.example/v1/task/log/list")
                .addJSONObjectBody(object)
                .addHeaders("Authorization", is_admin == 1 ? StringUtils.getAdminToken(true) : StringUtils.getToken(true))
                .setTag("my_trade_task_log_list")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("devlog", response.toString());
                        // The refresh animation and the indicator are stopped before parsing, so
                        // they stop whatever code the body carries.
                        springView.onFinishFreshAndLoad();
                        loading_view.hide();
                        com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSONObject.parseObject(response.toString());
                        int code = jsonObject.getIntValue("code");
                        // fastjson's getIntValue gives 0 for a missing key. Both header counts are
                        // set before the code is checked, so a non-200 body without a count shows
                        // 0 done. Example: sum 30 and count 25 show 5 pending and 25 done.
                        int count = jsonObject.getIntValue("count");
                        mTaskDoneCount = count;
                        tv_task_log_daiwancheng_count.setText("待完成：" + (mTaskSum - count) + "个");
                        tv_task_log_yiwancheng_count.setText("已完成：" + count + "个");
                        if (code == 200) {
                            if (jsonObject.get("data") != null) {
                                JSONArray jsonArray = jsonObject.getJSONArray("data");
                                if (!jsonArray.isEmpty()) {
                                    // A short page marks the end of the data. With 23 rows the
                                    // pages return 10, 10 and 3, and the third one stops further
                                    // loading and hides the footer.
                                    if (jsonArray.size() < 10) {
                                        loadmore = false;
                                        springView.setEnableFooter(false);
                                    }
                                    // Page 1 replaces the list and later pages append to it.
                                    if (page == 1) {
                                        mArrayList.clear();
                                    }
                                    mArrayList.addAll(jsonArray);
                                    mListAdapter.notifyDataSetChanged();
                                } else {
                                    // An empty array on page 1 empties the list. On a later page
                                    // nothing is added and the list stays as it was.
                                    if (page == 1) {
                                        mArrayList.clear();
                                    }
                                    mListAdapter.notifyDataSetChanged();
                                }
                            } else {
                                // A missing data field is handled the same way as an empty array.
                                if (page == 1) {
                                    mArrayList.clear();
                                }
                                mListAdapter.notifyDataSetChanged();
                            }
                        } else {
                            // On a non-200 code the list is left as it was, a failed later page is
                            // asked for again and the server's message is shown.
                            if (page > 1) {
                                page--;
                            }
                            ToastUtil.show(MyApplication.getContext(), jsonObject.getString("msg"));
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // Stops the refresh animation and the indicator. A failed load-more is
                        // rolled back, so the next pull asks for the same page.
                        springView.onFinishFreshAndLoad();
                        loading_view.hide();
                        if (page > 1) {
                            page--;
                        }
                    }
                });
    }

    /**
     * Posts the log record id and a status to the objection endpoint. Admin rejection sends 2 and
     * a user appeal sends 1. On code 200 a success toast is shown, otherwise the server's msg. The
     * list is not reloaded afterwards.
     */
    public void audit(int id, int status, String reason) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("id", id);
        object.put("status", status);
        object.put("reason", "");
        String url = "https://user.backend.example/v1/task/log/demur/save";
        AndroidNetworking.post(url)
                .addJSONObjectBody(object)
                .addHeaders("Authorization", is_admin == 1 ? StringUtils.getAdminToken(true) : StringUtils.getToken(true))
                .setTag("audit")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("devlog", response.toString());
                        com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSONObject.parseObject(response.toString());
                        int code = jsonObject.getIntValue("code");
                        if (code == 200) {
                            ToastUtil.show(MyApplication.getContext(), "设置成功");
                        } else {
                            ToastUtil.show(MyApplication.getContext(), jsonObject.getString("msg"));
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // Same cleanup as the list request. No message is shown on a network
                        // failure.
                        springView.onFinishFreshAndLoad();
                        loading_view.hide();
                    }
                });
    }

    /**
     * Adapts mArrayList to the ListView. Each item id is simply its position.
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
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Rows are recycled: a new row is inflated and its views are cached in a ViewHolder
            // tag only when no view is passed in.
            if (view == null) {
                holder = new ViewHolder();
                view = View.inflate(MyApplication.getContext(), R.layout.task_log_item, null);
                holder.bindView(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // The cast holds because rows come from a fastjson array of objects. Each row is
            // expected to carry an imgs array.
            final com.alibaba.fastjson.JSONObject jsonObject = (com.alibaba.fastjson.JSONObject) mArrayList.get(i);
            JSONArray jsonArray = jsonObject.getJSONArray("imgs");
            // Rows are numbered downward from the done count. With a count of 25, position 0 shows
            // 25 and position 24 shows 1.
            holder.tv_index_title.setText("" + (mTaskDoneCount - i));
            // A recycled row still holds the previous row's thumbnails, so they are removed before
            // new ones are added.
            holder.hor_scrollview.removeAllViews();
            if (is_admin == 1) {
                holder.no_pass_btn.setText("直接拒绝");
                holder.tv_user_id.setText("用户ID：" + jsonObject.getIntValue("user_id"));
                // Opens the admin main screen with the row's nested user mobile as the search
                // keyword and type 1.
                holder.tv_user_id.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(MyApplication.getContext(), AdminMainActivity.class);
                        intent.putExtra("keyword", jsonObject.getJSONObject("user").getString("mobile"));
                        intent.putExtra("type", 1);
                        startActivity(intent);
                    }
                });
            } else {
                holder.no_pass_btn.setText("申诉");
                // In user mode the id label is blanked and its click handler removed.
                holder.tv_user_id.setText("");
                holder.tv_user_id.setOnClickListener(null);
            }
            holder.no_pass_btn.setVisibility(View.VISIBLE);
            // The button is always shown. Either way it asks for confirmation in an AlertDialog
            // before calling audit.
            holder.no_pass_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (is_admin == 1) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(OrderTaskDetailActivity.this)
                                .setTitle("拒绝")
                                .setMessage("是否要对该结果进行直接拒绝?")
                                .setIcon(R.mipmap.ic_launcher)
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        try {
                                            // Admin confirmation sends status 2 for this row's log
                                            // id.
                                            audit(jsonObject.getIntValue("id"), 2, "");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                })
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                });
                        builder.create().show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(OrderTaskDetailActivity.this)
                                .setTitle("申诉")
                                .setMessage("是否要对该结果进行申诉?")
                                .setIcon(R.mipmap.ic_launcher)
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        try {
                                            // User confirmation sends status 1, an appeal, for
                                            // this row's log id.
                                            audit(jsonObject.getIntValue("id"), 1, "");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                })
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                });
                        builder.create().show();
                    }
                }
            });
            // One thumbnail per imgs entry. Each entry is appended to the media host to form the
            // image URL.
            for (Object s : jsonArray) {
                // Thumbnails are 90 by 160 dp with a 10 dp left margin, converted to pixels for
                // the LayoutParams.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MathUtils.convertDpToPixel(90, MyApplication.getContext()), MathUtils.convertDpToPixel(160, MyApplication.getContext()));
                params.setMargins(MathUtils.convertDpToPixel(10, MyApplication.getContext()), 0, 0, 0);
                ImageView imageView = new ImageView(MyApplication.getContext());
                imageView.setLayoutParams(params);
                holder.hor_scrollview.addView(imageView);
                Glide.with(MyApplication.getContext()).load("https://media.backend.example" + s).into(imageView);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The viewer is made visible first, then Glide loads the same image into
                        // it.
                        photo_view.setVisibility(View.VISIBLE);
                        Glide.with(MyApplication.getContext()).load("https://media.backend.example" + s).into(photo_view);
                    }
                });
            }
            return view;
        }

        /**
         * Caches the four views of a task_log_item row so recycled rows skip findViewById.
         */
        class ViewHolder {
            public TextView tv_index_title;
            public LinearLayout hor_scrollview;
            private TextView no_pass_btn;
            public TextView tv_user_id;

            public void bindView(View view) {
                hor_scrollview = view.findViewById(R.id.hor_scrollview);
                tv_index_title = view.findViewById(R.id.tv_index_title);
                no_pass_btn = view.findViewById(R.id.nopass_btn);
                tv_user_id = view.findViewById(R.id.tv_user_id);
            }
        }
    }

    /**
     * Parses user_id as an int, so a non-numeric id throws NumberFormatException before any
     * request is made. It fetches that user's token using the admin token. On code 200 the
     * returned access_token becomes the app's token and MineActivity opens. Otherwise the server's
     * msg is shown.
     */
    public void changeUserReq(String user_id) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", Integer.parseInt(user_id));
        AndroidNetworking.post("https://admin.backend.example/v1/user/token/fetch")
                .addJSONObjectBody(jsonObject)
                .addHeaders("Authorization", StringUtils.getAdminToken(true))
                .setTag("change_user")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The response carries tokens, so only its arrival is logged
                        Log.d("change_user", "response received");
                        com.alibaba.fastjson.JSONObject body = com.alibaba.fastjson.JSONObject.parseObject(response.toString());
                        int code = body.getIntValue("code");
                        if (code == 200) {
                            com.alibaba.fastjson.JSONObject object = body.getJSONObject("data");
                            String access_token = object.getString("access_token");
                            MyApplication.setAccessToken(access_token);
                            ToastUtil.show(MyApplication.getContext(), "用户切换成功");
                            Intent intent = new Intent(MyApplication.getContext(), MineActivity.class);
                            startActivity(intent);
                        } else {
                            ToastUtil.show(MyApplication.getContext(), body.getString("msg"));
                        }
                    }

                    @Override
                    public void onError(ANError anError) {

                    }
                });
    }
}
