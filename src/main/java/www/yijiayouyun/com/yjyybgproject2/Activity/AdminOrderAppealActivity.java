/*
 * Shows an admin a paged list of appeal records fetched from a server, where each row shows the
 * task's requirements, the user ID, screenshot thumbnails and buttons to decide the appeal.
 * onCreate wires the views, the adapter and the pull-to-refresh container, then loads page 1.
 * requestData fills mArrayList, which ListAdapter reads directly, so every change to that list is
 * followed by notifyDataSetChanged. audit posts a decision and then calls init to reload from page
 * 1. changeUserReq fetches a token for a row's user, stores it app-wide and opens MineActivity.
 * The full-screen photo_view overlay is shown by tapping a thumbnail and hidden by tapping the
 * overlay.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import www.yijiayouyun.com.yjyybgproject2.Base.BaseActivity;
import www.yijiayouyun.com.yjyybgproject2.Base.MyApplication;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.MathUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.StringUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.ToastUtil;

public class AdminOrderAppealActivity extends BaseActivity {
    private SpringView springView;
    private ListView mListView;
    private ListAdapter mListAdapter;
    private AVLoadingIndicatorView loading_view;
    private TextView tv_nav_title;
    private PhotoView photo_view;
    /**
     * Read from the "sum" intent extra in onCreate; it stays 0 when the caller passes no extra.
     */
    private int mTaskSum = 0;

    /**
     * 1-based page number sent to the server. It is incremented before a load-more and decremented
     * again when that request fails or returns a non-200 code, so the next attempt asks for the
     * same page.
     */
    int page = 1;
    /**
     * Becomes false once a page returns fewer than 10 rows, which blocks further load-more
     * attempts. Pull-to-refresh and init set it back to true.
     */
    boolean loadmore = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_admin_appeal_order);
        super.onCreate(savedInstanceState);
        mTaskSum = getIntent().getIntExtra("sum", 0);
        photo_view = (PhotoView) findViewById(R.id.photo_view);
        // Tapping the enlarged image hides the overlay again, which returns the user to the list
        // underneath.
        photo_view.setOnPhotoTapListener(new OnPhotoTapListener() {
            @Override
            public void onPhotoTap(ImageView view, float x, float y) {
                view.setVisibility(View.GONE);
            }
        });
        springView = (SpringView) findViewById(R.id.springView);
        loading_view = (AVLoadingIndicatorView) findViewById(R.id.loading_view);
        tv_nav_title = (TextView) findViewById(R.id.tv_nav_title);
        tv_nav_title.setText("查看截图");
        mListView = (ListView) findViewById(R.id.order_detail_listview);

        mListAdapter = new ListAdapter();
        mListView.setAdapter(mListAdapter);

        springView.setHeader(new DefaultHeader(MyApplication.getContext()));
        springView.setFooter(new DefaultFooter(MyApplication.getContext()));
        // Pull-down resets paging to page 1. Pull-up asks for the next page only while more rows
        // are expected.
        springView.setListener(new SpringView.OnFreshListener() {
            @Override
            public void onRefresh() {
                // Re-enables the footer, because a short final page disables it in requestData's
                // response handler.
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
                // When loadmore is false, page is not advanced and no request is sent, so repeated
                // pull-ups cannot skip ahead past the end.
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

        // Initial load, with page still at 1, so the response replaces the empty list.
        try {
            requestData();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does the same reset and reload as a pull-down refresh, but without the gesture. It is used
     * after a successful audit so the list reflects the decision.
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
     * Requests page number page of the list, 10 rows at a time, always with status 1 in the body.
     * Both callbacks stop the refresh animation and hide the loading indicator, whatever the
     * outcome.
     */
    public void requestData() throws JSONException {

        JSONObject object = new JSONObject();
        object.put("status", 1);
        object.put("page", page);
        object.put("limit", 10);

        loading_view.show();

        AndroidNetworking.post("https://admin.app.example/v1/task/log/demur/list")
                .addJSONObjectBody(object)
                .addHeaders("Authorization", StringUtils.getAdminToken(true))
                .setTag("appeal_list")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject object) {
                        Log.d("appeal_list", object.toString());
                        springView.onFinishFreshAndLoad();
                        loading_view.hide();
                        // The org.json response is re-parsed into a fastjson object for
                        // getIntValue and getJSONArray. getIntValue yields 0 when "code" is
                        // missing, so such a response takes the error branch.
                        com.alibaba.fastjson.JSONObject result = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(object.toString());
                        if (result.getIntValue("code") == 200) {
                            if (result.get("data") != null) {
                                JSONArray jsonArray = result.getJSONArray("data");
                                if (!jsonArray.isEmpty()) {
                                    // A short page marks the end of the data. For example, 7 rows
                                    // on page 3 sets loadmore to false and hides the footer.
                                    // Exactly 10 rows leaves load-more on, even if that was the
                                    // last page.
                                    if (jsonArray.size() < 10) {
                                        loadmore = false;
                                        springView.setEnableFooter(false);
                                    }
                                    // Page 1 replaces the list, because it is either the first
                                    // load or a refresh. Later pages append to it.
                                    if (page == 1) {
                                        mArrayList.clear();
                                    }
                                    mArrayList.addAll(jsonArray);
                                    mListAdapter.notifyDataSetChanged();
                                } else {
                                    // An empty or missing data array clears the list only on page
                                    // 1. On later pages the rows already shown are kept.
                                    if (page == 1) {
                                        mArrayList.clear();
                                    }
                                    mListAdapter.notifyDataSetChanged();
                                }
                            } else {
                                if (page == 1) {
                                    mArrayList.clear();
                                }
                                mListAdapter.notifyDataSetChanged();
                            }
                        } else {
                            // Undoes the increment made in onLoadmore, so a failed page 3 leaves
                            // page at 2. Page 1 is never decremented, which keeps page at 1 or
                            // higher.
                            if (page > 1) {
                                page--;
                            }
                            ToastUtil.show(MyApplication.getContext(), result.getString("msg"));
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        springView.onFinishFreshAndLoad();
                        loading_view.hide();
                        if (page > 1) {
                            page--;
                        }
                    }
                });
    }

    /**
     * Posts a decision for one appeal record. The body carries the row id, the given status and an
     * empty reason field. On code 200 it shows a toast and calls init, which reloads from page 1.
     * Any other code shows the server's msg.
     */
    public void audit(int id, int status, String reason) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("id", id);
        object.put("status", status);
        object.put("reason", "");

        AndroidNetworking.post("https://user.app.example/v1/task/log/demur/save")
                .addJSONObjectBody(object)
                .addHeaders("Authorization", StringUtils.getAdminToken(true))
                .setTag("audit")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject object) {
                        Log.d("audit", object.toString());
                        com.alibaba.fastjson.JSONObject result = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(object.toString());
                        if (result.getIntValue("code") == 200) {
                            ToastUtil.show(MyApplication.getContext(), "设置成功");
                            // Reloads from the first page instead of editing the row in place, so
                            // the list shows whatever the server now returns for status 1.
                            init();
                        } else {
                            ToastUtil.show(MyApplication.getContext(), result.getString("msg"));
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        springView.onFinishFreshAndLoad();
                        loading_view.hide();
                    }
                });
    }

    /**
     * Asks the server for an access token belonging to userId, which must be a decimal integer
     * string because Integer.parseInt throws otherwise. From the adapter it is always built from
     * getIntValue, so it is numeric.
     */
    public void changeUserReq(String userId) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("id", Integer.parseInt(userId));

        AndroidNetworking.post("https://admin.app.example/v1/user/token/fetch")
                .addJSONObjectBody(object)
                .addHeaders("Authorization", StringUtils.getAdminToken(true))
                .setTag("change_user")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject object) {
                        Log.d("change_user", object.toString());
                        com.alibaba.fastjson.JSONObject result = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(object.toString());
                        if (result.getIntValue("code") == 200) {
                            // On success the token replaces the app's access token before
                            // MineActivity starts, so that screen opens with the fetched user's
                            // token in place.
                            com.alibaba.fastjson.JSONObject data = result.getJSONObject("data");
                            String access_token = data.getString("access_token");
                            MyApplication.setAccessToken(access_token);
                            ToastUtil.show(MyApplication.getContext(), "用户切换成功");
                            Intent intent = new Intent(MyApplication.getContext(), MineActivity.class);
                            startActivity(intent);
                        } else {
                            ToastUtil.show(MyApplication.getContext(), result.getString("msg"));
                        }
                    }

                    // A network failure leaves the current token unchanged and shows nothing.
                    @Override
                    public void onError(ANError error) {
                    }
                });
    }

    /**
     * Backing list shared by requestData and ListAdapter. It holds the fastjson objects from the
     * response's data array, and getView casts them back.
     */
    private ArrayList<Object> mArrayList = new ArrayList<Object>();

    /**
     * Renders one appeal record per row. It reads mArrayList directly, so the row count always
     * matches the list after each notifyDataSetChanged.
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
            // Uses the position as the row id, since records carry no stable id here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row's ViewHolder when possible, so findViewById runs only once for
            // each inflated row.
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(MyApplication.getContext(), R.layout.admin_appeal_item, null);
                holder.bindView(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Each record must contain task_log, with user_id and imgs, and task.config. It also
            // has a top-level id used for the decision, and matter.config.scheme_path used for the
            // video button.
            final com.alibaba.fastjson.JSONObject item = (com.alibaba.fastjson.JSONObject) mArrayList.get(position);
            final com.alibaba.fastjson.JSONObject task_log = item.getJSONObject("task_log");
            com.alibaba.fastjson.JSONObject task = item.getJSONObject("task");
            com.alibaba.fastjson.JSONObject config = task.getJSONObject("config");
            // Builds the task label from the base text plus the label of each config flag that is
            // true. flag counts how many labels have been added, and " + " goes before every added
            // label after the first. With need_view and need_like both true, the result is the
            // base text, the view label, " + " and the like label. Labels follow the order of
            // config.entrySet(), and keys not listed here are skipped.
            int flag = 0;
            String goal = "真人";
            for (Map.Entry<String, Object> entry : config.entrySet()) {
                // Every config value is cast to Boolean, so each entry in config must hold a
                // boolean.
                boolean v = (Boolean) entry.getValue();
                if ("need_view".equals(entry.getKey())) {
                    if (v) {
                        if (flag > 0) {
                            goal += " + ";
                        }
                        goal += "完播";
                        flag++;
                    }
                } else if ("need_comment".equals(entry.getKey())) {
                    if (v) {
                        if (flag > 0) {
                            goal += " + ";
                        }
                        goal += "评论";
                        flag++;
                    }
                } else if ("need_like".equals(entry.getKey())) {
                    if (v) {
                        if (flag > 0) {
                            goal += " + ";
                        }
                        goal += "点赞";
                        flag++;
                    }
                } else if ("need_trans".equals(entry.getKey())) {
                    if (v) {
                        if (flag > 0) {
                            goal += " + ";
                        }
                        goal += "转发";
                        flag++;
                    }
                } else if ("need_focus".equals(entry.getKey())) {
                    if (v) {
                        if (flag > 0) {
                            goal += " + ";
                        }
                        goal += "关注";
                        flag++;
                    }
                }
            }
            holder.tv_task_name.setText(goal);


            JSONArray imgArray = task_log.getJSONArray("imgs");
            holder.tv_user_id.setText("用户ID：" + task_log.getIntValue("user_id"));
            // Tapping the user ID switches the app's session to that user through changeUserReq.
            holder.tv_user_id.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        changeUserReq("" + task_log.getIntValue("user_id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            // Opens the record's scheme_path as an ACTION_VIEW intent. NEW_TASK together with
            // CLEAR_TASK starts the target in a new task and clears any activities already in that
            // task.
            holder.go_video_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    com.alibaba.fastjson.JSONObject matter = item.getJSONObject("matter");

                    Uri url = Uri.parse(matter.getJSONObject("config").getString("scheme_path"));
                    Intent intent = new Intent(Intent.ACTION_VIEW, url);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            });

            // Shows a 1-based row number. Position 0 shows "1".
            holder.tv_index_title.setText(position + 1 + "");
            // A recycled row still holds thumbnails from the item it showed before. Without
            // clearing them, images would pile up across scrolls.
            holder.hor_scrollview.removeAllViews();

            // Listeners are set again on every bind so that they capture this position's item and
            // not the one the recycled row last showed.
            holder.pass_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both buttons ask for confirmation first. Only the positive button sends
                    // audit, and cancelling does nothing.
                    new AlertDialog.Builder(AdminOrderAppealActivity.this)
                            .setTitle("同意申诉")
                            .setMessage("是否同意申诉?")
                            .setIcon(R.mipmap.ic_launcher)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // Confirming sends status 2 for this record's id.
                                        audit(item.getIntValue("id"), 2, "");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .create().show();
                }
            });

            holder.no_pass_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(AdminOrderAppealActivity.this)
                            .setTitle("撤回申诉")
                            .setMessage("是否要撤回申诉?")
                            .setIcon(R.mipmap.ic_launcher)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // Confirming sends status 3 for this record's id.
                                        audit(item.getIntValue("id"), 3, "");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .create().show();
                }
            });

            // Adds one 90×160 dp thumbnail per image path, with a 10 dp left margin between them.
            // Each path is appended to a fixed host to form the image URL.
            for (final Object img : imgArray) {
                LinearLayout.LayoutParams lp1 =
                        new LinearLayout.LayoutParams(MathUtils.convertDpToPixel(90, MyApplication.getContext()), MathUtils.convertDpToPixel(160, MyApplication.getContext()));
                lp1.setMargins(MathUtils.convertDpToPixel(10, MyApplication.getContext()), 0, 0, 0);
                ImageView imageView = new ImageView(MyApplication.getContext());
                imageView.setLayoutParams(lp1);
                holder.hor_scrollview.addView(imageView);
                Glide.with(MyApplication.getContext()).load(
                        "https://cos.app.example" + img).into(imageView);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Shows the full-screen overlay and loads the same image into it. The
                        // overlay's own tap listener hides it again.
                        photo_view.setVisibility(View.VISIBLE);
                        Glide.with(MyApplication.getContext()).load(
                                "https://cos.app.example" + img).into(photo_view);
                    }
                });
            }
            return convertView;
        }

        /**
         * Caches the row's child views. The nopass_btn layout id is bound to the no_pass_btn
         * field.
         */
        class ViewHolder {
            public LinearLayout hor_scrollview;
            public TextView tv_index_title;
            public TextView tv_task_name;
            public TextView tv_user_id;
            public TextView go_video_btn;
            public TextView no_pass_btn;
            public TextView pass_btn;

            public void bindView(View view) {
                hor_scrollview = (LinearLayout) view.findViewById(R.id.hor_scrollview);
                tv_index_title = (TextView) view.findViewById(R.id.tv_index_title);
                tv_user_id = (TextView) view.findViewById(R.id.tv_user_id);
                go_video_btn = (TextView) view.findViewById(R.id.go_video_btn);
                tv_task_name = (TextView) view.findViewById(R.id.tv_task_name);
                no_pass_btn = (TextView) view.findViewById(R.id.nopass_btn);
                pass_btn = (TextView) view.findViewById(R.id.pass_btn);
            }
        }
    }
}
