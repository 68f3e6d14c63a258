/*
 * Shows the home screen's three task lists: at most one third-party ad task, at most one
 * in-progress task, and the list of available tasks. Each list is loaded by its own authorised
 * POST and drawn by an inner BaseAdapter over a list field that the response callback replaces.
 * init(true) reloads all three lists. It runs when the view is created, on resume (as the
 * token-refresh callback when the token has expired), when the fragment is shown again, on
 * pull-to-refresh, and on a refresh broadcast. init(false) only re-copies the task list cached in
 * MyApplication, which reqPushedData fills alongside mArrayList. Touch and scroll events from
 * MyScrollView slide a floating gif aside while the page moves, and slide it back 100 ms after
 * scrolling stops.
 */
package www.yijiayouyun.com.yjyybgproject2.Fragment;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.bumptech.glide.Glide;
import com.facebook.drawee.view.SimpleDraweeView;
import com.liaoinstan.springview.container.DefaultFooter;
import com.liaoinstan.springview.container.DefaultHeader;
import com.liaoinstan.springview.widget.SpringView;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

import www.yijiayouyun.com.yjyybgproject2.Activity.IntrolActivity;
import www.yijiayouyun.com.yjyybgproject2.Activity.TaskDetailActivity;
import www.yijiayouyun.com.yjyybgproject2.Base.MyApplication;
import www.yijiayouyun.com.yjyybgproject2.Dialog.IndexDialog;
import www.yijiayouyun.com.yjyybgproject2.Dialog.ShareDialog;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.ImageUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.MyScrollView;
import www.yijiayouyun.com.yjyybgproject2.utils.NetUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.StringUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.ToastUtil;
import www.yijiayouyun.com.yjyybgproject2.utils.WXUtils;

/**
 * The lists, adapters and views are fields because network callbacks, timers and the broadcast
 * receiver update them long after onCreateView has returned.
 */
public class IndexFragment extends Fragment {


    /**
     * The third and doing containers are made visible or gone by their request's response,
     * depending on whether the server returned any data.
     */
    public LinearLayout third_task_container, doing_task_container, invent_dialog_btn;

    /**
     * Holds the available tasks as fastjson JSONObject elements. ListAdapter casts each element
     * back to that type, so only parsed response data or MyApplication's task list may be added
     * here.
     */
    private ArrayList<Object> mArrayList = new ArrayList<Object>();

    /**
     * Holds the in-progress task records; the request asks for at most one. When this list is
     * non-empty, clicking an available task opens IndexDialog instead of the task detail. Its
     * first element is the record that task_cancel cancels.
     */
    private ArrayList<Object> mDoingArrayList = new ArrayList<Object>();

    /**
     * Holds the third-party ad task; the request uses limit 1, so there is normally at most one
     * row.
     */
    private ArrayList<Object> mThirdArrayList = new ArrayList<Object>();

    private ListAdapter mListAdapter;

    private DoingListAdapter mDoingListAdapter;

    private ThirdListAdapter mThirdListAdapter;

    /**
     * page starts at 1 and only load-more raises it; init(true) puts it back to 1. The response
     * clears both task lists only while page is 1, so later pages append.
     */
    private int page = 1;
    /**
     * Load-more only runs while this is true. It turns false once a response brings fewer than 10
     * tasks or no data, and init(true) resets it.
     */
    private boolean loadmore = true;
    private ListView index_listview, index_doing_listview, index_third_listview;
    private SpringView springView;
    private ImageView img_index;

    private GifImageView iv_gif;
    private TextView iv_index_top;
    /**
     * scrollCountTimer detects the end of scrolling; thirdCountTimer holds the countdown created
     * most recently by ThirdListAdapter.
     */
    private CountDownTimer scrollCountTimer, thirdCountTimer;
    /**
     * These are this class's own values for currentState and do not come from AbsListView's scroll
     * constants.
     */
    private static final int SCROLL_STATE_IDLE = 1;
    private static final int SCROLL_STATE_SCROLL = 2;

    private MyScrollView scrollView;
    private LinearLayout share_container;
    /**
     * Stays 0 until the first scroll event of a drag starts the slide-out animation. The idle
     * timer resets it, so the gif slides out once per scrolling session rather than on every
     * event.
     */
    private int count = 0;
    /**
     * Registered in onCreateView and unregistered in onDestroy; the two calls must stay paired to
     * avoid a leaked receiver.
     */
    private MsgReceiver mBroadcastReceiver;
    private AVLoadingIndicatorView loading_view;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_index, null, false);

        // The broadcast's refresh_index extra later decides between a full network reload and a
        // reload from the cache (see MsgReceiver).
        mBroadcastReceiver = new MsgReceiver();
        getActivity().registerReceiver(mBroadcastReceiver, new IntentFilter("broadcast_msg_refresh_index_page_notification"));

        scrollView = (MyScrollView) view.findViewById(R.id.scrollView);

        iv_gif = (GifImageView) view.findViewById(R.id.iv_gif);
        iv_index_top = view.findViewById(R.id.iv_index_top);

        share_container = (LinearLayout) view.findViewById(R.id.share_container);

        invent_dialog_btn = (LinearLayout) view.findViewById(R.id.invent_dialog_btn);

        img_index = view.findViewById(R.id.img_index);

        loading_view = (AVLoadingIndicatorView) view.findViewById(R.id.loading_view);

        third_task_container = (LinearLayout) view.findViewById(R.id.third_task_container);

        index_third_listview = (ListView) view.findViewById(R.id.index_third_listview);
        // Every ListView gets its adapter before init(true) at the end of this method, because the
        // request callbacks call notifyDataSetChanged on these adapters.
        mThirdListAdapter = new ThirdListAdapter();
        index_third_listview.setAdapter(mThirdListAdapter);
        doing_task_container = (LinearLayout) view.findViewById(R.id.doing_task_container);
        index_listview = (ListView) view.findViewById(R.id.index_listview);
        mListAdapter = new ListAdapter();
        index_listview.setAdapter(mListAdapter);


        // SpringView supplies both the pull-to-refresh header and the load-more footer;
        // reqPushedData closes both with onFinishFreshAndLoad.
        springView = (SpringView) view.findViewById(R.id.springView);
        springView.setHeader(new DefaultHeader(MyApplication.getContext()));
        springView.setFooter(new DefaultFooter(MyApplication.getContext()));
        springView.setListener(new SpringView.OnFreshListener() {
            @Override
            public void onRefresh() {
                // The token refresh starts without a callback, and init(true) runs immediately
                // after it instead of waiting for it to finish.
                NetUtils netUtils = new NetUtils();
                netUtils.refreshToken();
                init(true);
            }

            @Override
            public void onLoadmore() {
                // Ignored once the last response showed there are no more tasks, so page does not
                // keep growing.
                if (loadmore) {
                    page++;
                    try {
                        reqPushedData();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });


        index_doing_listview = (ListView) view.findViewById(R.id.index_doing_listview);
        mDoingListAdapter = new DoingListAdapter();
        index_doing_listview.setAdapter(mDoingListAdapter);

        // The banner image is fetched from a fixed remote URL by Glide under the application
        // context, not the fragment's.
        Glide.with(MyApplication.getContext())
                .load("https://web.example/static/images/rjdm_index_img.png?v1")
                .into(img_index);

        iv_index_top.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Tapping the floating gif opens IntrolActivity.
        iv_gif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyApplication.getContext(), IntrolActivity.class);
                startActivity(intent);
            }
        });

        // Slides the floating gif back in once scrolling has stopped
        scrollCountTimer = new CountDownTimer(100, 1) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            // Runs 100 ms after the last restart with no further scroll event. It marks the page
            // idle, re-arms count, and slides the gif from 210 px right back to its laid-out x
            // over one second. fillAfter keeps it at the end position.
            @Override
            public void onFinish() {
                currentState = SCROLL_STATE_IDLE;
                count = 0;
                TranslateAnimation translateAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 210, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
                translateAnimation.setDuration(1000);
                translateAnimation.setRepeatCount(0);
                translateAnimation.setFillAfter(true);
                iv_gif.startAnimation(translateAnimation);
            }
        };

        // Together with onTouch, this drives the gif: slide it out while dragging, and wait for
        // 100 ms of quiet after release before bringing it back.
        scrollView.setOnScrollChanged(new MyScrollView.OnScrollChanged() {
            @Override
            public void onScroll(int x, int y, int oldx, int oldy) {


                // While the finger is down, only the first scroll event (count 0→1) starts the
                // slide-out. Later events return at once, so the animation is not restarted on
                // every pixel of movement.
                if (isDragState) {
                    if (count == 0) {
                        count++;

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Moves the gif from 0 to 200 px to the right over one second.
                                // fillAfter holds it there until the idle timer's return animation
                                // replaces it.
                                TranslateAnimation translateAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 200, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0);
                                translateAnimation.setDuration(1000);
                                translateAnimation.setRepeatCount(0);
                                translateAnimation.setFillAfter(true);
                                iv_gif.startAnimation(translateAnimation);
                            }
                        });

                    }
                    return;
                }
                // After release, a fling keeps sending scroll events; each one cancels and
                // restarts the 100 ms timer. For example, events arriving every 16 ms keep
                // postponing onFinish, which fires about 100 ms after the last one.
                scrollCountTimer.cancel();
                if (currentState != SCROLL_STATE_SCROLL) {
                    currentState = SCROLL_STATE_SCROLL;
                }
                scrollCountTimer.start();
            }

            @Override
            public void onTouch(boolean isTouch) {
                // A new touch cancels any pending return, so the gif stays aside during the next
                // drag. Releasing starts the timer, so the gif also returns when the release
                // produces no further scroll events.
                isDragState = isTouch;
                if (isTouch) {
                    scrollCountTimer.cancel();
                    currentState = SCROLL_STATE_SCROLL;
                } else {
                    scrollCountTimer.start();
                }
            }
        });

        // The share URL is built from the current user id when the button is clicked, so it
        // reflects the user logged in at that moment.
        invent_dialog_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String share_url = "https://web.example/share.html?pid=" + StringUtils.getUserId();
                final ShareDialog dialog = new ShareDialog(getActivity(), R.style.my_dialog);
                dialog.setClickListener(new ShareDialog.OnClickListener() {
                    @Override
                    public void longpressCallback(String share_url) {
                        // Downloads the image at the URL that the dialog passes in; this parameter
                        // hides the outer share_url.
                        ImageUtils.donwloadImg(getActivity(), share_url);
                    }

                    @Override
                    public void shareFriendCallback() {
                        // WXUtils.shareWeb gets 0 here and 1 in the timeline callback, matching
                        // the callback names. The timeline share passes the same slogan text in
                        // both text arguments.
                        WXUtils.shareWeb(share_url, 0, "日进斗米", "海量的兼职任务等你做，丰富的任务佣金等你拿！", ImageUtils.getBitmap(MyApplication.getContext(), R.mipmap.ic_launcher));
                    }

                    @Override
                    public void shareTimelineCallback() {
                        WXUtils.shareWeb(share_url, 1, "海量的兼职任务等你做，丰富的任务佣金等你拿！", "海量的兼职任务等你做，丰富的任务佣金等你拿！", ImageUtils.getBitmap(MyApplication.getContext(), R.mipmap.ic_launcher));
                    }

                    @Override
                    public void shareLinkCallback() {
                        // Copies the plain share URL to the system clipboard and confirms with a
                        // toast.
                        ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Label", share_url);
                        cmb.setPrimaryClip(clip);
                        ToastUtil.show(MyApplication.getContext(), "分享链接已复制");
                    }
                });
                dialog.show();


            }
        });

        // The first load of all three lists; the request responses fill the adapters attached
        // above.
        init(true);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Uses getActivity(), so this relies on the fragment still being attached to its activity
        // when onDestroy runs.
        getActivity().unregisterReceiver(mBroadcastReceiver);
    }


    /**
     * With true, it re-enables the footer, resets page and loadmore, and fires all three requests.
     * With false, it makes no network call and rebuilds mArrayList from the task list that
     * reqPushedData last cached in MyApplication.
     */
    public void init(boolean isreconsitutionListData) {
        if (isreconsitutionListData) {
            try {
                // All three requests are asynchronous, so their responses can arrive in any order.
                // Each one hides the shared loading_view on its own response, so the indicator may
                // disappear while other requests are still pending.
                requestThirdTask();
                requestDoingTask();
                springView.setEnableFooter(true);
                page = 1;
                loadmore = true;
                reqPushedData();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            mArrayList.clear();
            mArrayList.addAll(MyApplication.getTaskList());
            mListAdapter.notifyDataSetChanged();
        }


    }

    @Override
    public void onResume() {
        super.onResume();

        // With an expired token, the reload is passed as dowork so that it runs only through the
        // refresh callback. Otherwise the lists are reloaded directly.
        if (NetUtils.isTokenExpire()) {
            NetUtils netUtils = new NetUtils();
            netUtils.setCallback(new NetUtils.Callback() {
                @Override
                public void dowork() {
                    init(true);
                }

                @Override
                public void faillcallback() {

                }

                @Override
                public void upload_finish(String path) {

                }
            });
            netUtils.refreshToken();
        } else {
            init(true);
        }
    }


    /**
     * isDragState is true while a finger is on the scroll view; onTouch sets it and onScroll reads
     * it. currentState is set by the idle timer and by the touch and scroll callbacks.
     */
    boolean isDragState = false;
    int currentState = SCROLL_STATE_IDLE;


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only a transition to visible reloads; hiding the fragment changes nothing.
        if (!hidden) {
            init(true);

        }
    }

    /**
     * Requests page 1, limit 1, type 2 of the third-party list. A 200 response with data shows the
     * container and replaces mThirdArrayList. A 200 response with null data hides the container
     * and empties the list. Any other code, or a network error, leaves the current list and only
     * hides the loader.
     */
    public void requestThirdTask() throws JSONException {

        JSONObject postData = new JSONObject();
        postData.put("page", 1);
        postData.put("limit", 1);
        postData.put("type", 2);
        loading_view.show();

        // Uses the same request tag as requestDoingTask, so cancelling that tag through
        // AndroidNetworking would cancel both requests.
        AndroidNetworking.post("https://api.example/v1/third/ad/list")
                .addJSONObjectBody(postData)
                .addHeaders("Authorization", StringUtils.getToken(true))
                .setTag("doing_task_list")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        loading_view.hide();

                        Log.d("appdebug", response.toString());
                        // The response is re-parsed with fastjson so that the list elements are
                        // fastjson JSONObjects, which is the type the adapters cast them to.
                        com.alibaba.fastjson.JSONObject res = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
                        if (res.getIntValue("code") == 200) {
                            if (res.get("data") != null) {
                                JSONArray tasklist = res.getJSONArray("data");
                                third_task_container.setVisibility(View.VISIBLE);

                                mThirdArrayList.clear();
                                mThirdArrayList.addAll(tasklist);
                                mThirdListAdapter.notifyDataSetChanged();
                            } else {
                                third_task_container.setVisibility(View.GONE);
                                mThirdArrayList.clear();
                                mThirdListAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        loading_view.hide();
                    }
                });
    }


    /**
     * Asks for at most one in-progress record. The response handling follows requestThirdTask:
     * show and replace on data, hide and clear on null data, keep the list unchanged on other
     * codes or errors.
     */
    public void requestDoingTask() throws JSONException {

        JSONObject postData = new JSONObject();
        postData.put("page", 1);
        postData.put("limit", 1);
        loading_view.show();

        AndroidNetworking.post("https://api.example/v1/task/log/list4sub")
                .addJSONObjectBody(postData)
                .addHeaders("Authorization", StringUtils.getToken(true))
                .setTag("doing_task_list")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        loading_view.hide();

                        Log.d("appdebug", response.toString());
                        com.alibaba.fastjson.JSONObject res = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
                        if (res.getIntValue("code") == 200) {
                            if (res.get("data") != null) {
                                JSONArray tasklist = res.getJSONArray("data");
                                doing_task_container.setVisibility(View.VISIBLE);

                                mDoingArrayList.clear();
                                mDoingArrayList.addAll(tasklist);
                                mDoingListAdapter.notifyDataSetChanged();
                            } else {
                                doing_task_container.setVisibility(View.GONE);
                                mDoingArrayList.clear();
                                mDoingListAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        loading_view.hide();
                    }
                });
    }

    /**
     * The response stores the server's count in MyApplication and fills mArrayList and
     * MyApplication's task list together. For example, a page-1 response of 7 tasks clears both
     * lists, adds the 7 tasks to each, sets loadmore to false, and disables the footer.
     */
    public void reqPushedData() throws JSONException {
        JSONObject postData = new JSONObject();
        postData.put("page", 1);
        postData.put("limit", -1);
        loading_view.show();
        AndroidNetworking.post("https://api.example/v1/task/list4sub")
                .addJSONObjectBody(postData)
                .addHeaders("Authorization", StringUtils.getToken(true))
                .setTag("push_task_log_list")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Called first in both onResponse and onError, so the pull header or
                        // footer always collapses, even for a non-200 code.
                        springView.onFinishFreshAndLoad();
                        loading_view.hide();
                        Log.d("appdebug", response.toString());
                        com.alibaba.fastjson.JSONObject res = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
                        if (res.getIntValue("code") == 200) {
                            MyApplication.setTaskCount(res.getIntValue("count"));
                            // Clearing happens only on page 1; on later pages the response tasks
                            // are appended to what is already shown and cached.
                            if (page == 1) {
                                mArrayList.clear();
                                MyApplication.getTaskList().clear();
                            }
                            if (res.get("data") != null) {
                                JSONArray tasklist = res.getJSONArray("data");

                                // Fewer than 10 tasks is treated as the last page. The footer is
                                // disabled in both branches, and share_container is shown whenever
                                // the code is 200.
                                if (tasklist.size() < 10) {
                                    share_container.setVisibility(View.VISIBLE);
                                    loadmore = false;
                                    springView.setEnableFooter(false);
                                } else {
                                    share_container.setVisibility(View.VISIBLE);
                                    springView.setEnableFooter(false);
                                }

                                mArrayList.addAll(tasklist);
                                MyApplication.getTaskList().addAll(tasklist);
                            } else {


                                // A 200 response with null data also ends load-more. On page 1
                                // this leaves both lists empty.
                                share_container.setVisibility(View.VISIBLE);
                                loadmore = false;
                                springView.setEnableFooter(false);
                            }
                            mListAdapter.notifyDataSetChanged();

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
     * Posts an empty JSON body with the token. A response code other than 200 shows the server's
     * msg as a toast; a 200 response runs nothing further here.
     */
    public void check_risk(final com.alibaba.fastjson.JSONObject jsonObject) {
        JSONObject postData = new JSONObject();
        AndroidNetworking.post("https://api.example/v1/user/risk/ctrl/estimate")
                .addJSONObjectBody(postData)
                .addHeaders("Authorization", StringUtils.getToken(true))
                .setTag("check_risk")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("appdebug", response.toString());
                        com.alibaba.fastjson.JSONObject res = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
                        if (res.getIntValue("code") == 200) {



                        } else {
                            ToastUtil.show(MyApplication.getContext(), res.getString("msg"));
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                    }
                });
    }

    /**
     * One holder type serves all three adapters and is stored as the row view's tag. bindView
     * looks up every field in whichever row layout it is given.
     */
    class ViewHolder {
        public SimpleDraweeView index_left_imageview;
        public TextView index_task_name, index_task_detail_name, index_task_price, tv_count_time, tv_tip;
        public RelativeLayout count_time_container;
        public RelativeLayout task_jump_btn;
        public LinearLayout tv_bixudianji;

        public void bindView(View view) {
            index_left_imageview = (SimpleDraweeView) view.findViewById(R.id.index_left_imageview);
            index_task_name = (TextView) view.findViewById(R.id.index_task_name);
            index_task_detail_name = (TextView) view.findViewById(R.id.index_task_detail_name);
            index_task_price = (TextView) view.findViewById(R.id.index_task_price);
            task_jump_btn = (RelativeLayout) view.findViewById(R.id.task_jump_btn);
            count_time_container = (RelativeLayout) view.findViewById(R.id.count_time_container);
            tv_count_time = (TextView) view.findViewById(R.id.tv_count_time);
            tv_tip = (TextView) view.findViewById(R.id.tv_tip);
            tv_bixudianji = (LinearLayout) view.findViewById(R.id.tv_bixudianji);
        }
    }


    private void task_cancel(final int todo_task_id) throws JSONException {
        if (mDoingArrayList.size() == 0) {
            ToastUtil.show(MyApplication.getContext(), "没有正在进行中的任务");
            return;
        }
        final com.alibaba.fastjson.JSONObject jsonObject = (com.alibaba.fastjson.JSONObject) mDoingArrayList.get(0);
        // The id is put into a HashMap and wrapped in an org.json JSONObject, because
        // addJSONObjectBody takes that type.
        HashMap postData = new HashMap();
        postData.put("id", jsonObject.getIntValue("id"));
        JSONObject obj = new JSONObject(postData);
        loading_view.show();
        AndroidNetworking.post("https://api.example/v1/task/log/cancel")
                .addJSONObjectBody(obj)
                .addHeaders("Authorization", StringUtils.getToken(true))
                .setTag("task_cancel")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("task_cancel", response.toString());
                        loading_view.hide();

                        com.alibaba.fastjson.JSONObject res = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());

                        if (res.getIntValue("code") == 200) {
                            Intent intent = new Intent(MyApplication.getContext(), TaskDetailActivity.class);
                            intent.putExtra("task_id", todo_task_id);
                            startActivity(intent);
                        } else {
                            ToastUtil.show(MyApplication.getContext(), res.getString("msg"));
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        loading_view.hide();
                    }
                });
    }

    /**
     * Draws mArrayList. Row ids are simply positions, since the elements carry no stable id that
     * the adapter uses.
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
        public View getView(int position, View view, ViewGroup viewGroup) {

            ViewHolder holder = null;
            // A recycled row reuses its holder from the tag, so every field and listener set below
            // must be reset for the current position.
            if (view == null)
            {
                holder = new ViewHolder();
                view = View.inflate(MyApplication.getContext(), R.layout.index_listview_item, null);
                holder.bindView(view);
                view.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) view.getTag();
            }

            final com.alibaba.fastjson.JSONObject task = (com.alibaba.fastjson.JSONObject) mArrayList.get(position);
            holder.index_task_name.setText(task.getString("task_name"));
            // reward is an integer that StringUtils.priceText formats, with a "+" in front and a
            // currency suffix after.
            holder.index_task_price.setText("+" + StringUtils.priceText(task.getIntValue("reward")) + "元");
            holder.task_jump_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // When a task is already in progress, the dialog's left button cancels it and
                    // opens the clicked task. The right button opens the detail of the task in
                    // progress, using the id of its nested "task" object. With no task in
                    // progress, the clicked task opens directly.
                    if (mDoingArrayList.size() > 0){
                        IndexDialog dialog = new IndexDialog(getActivity(), R.style.my_dialog);
                        dialog.setClickListener(new IndexDialog.OnClickListener() {

                            @Override
                            public void leftBtnCallback() {
                                try {
                                    task_cancel(task.getIntValue("task_id"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void rightBtnCallback() {
                                com.alibaba.fastjson.JSONObject task = (com.alibaba.fastjson.JSONObject) mDoingArrayList.get(0);
                                com.alibaba.fastjson.JSONObject detailTask = task.getJSONObject("task");
                                Intent intent = new Intent(MyApplication.getContext(), TaskDetailActivity.class);
                                intent.putExtra("task_id", detailTask.getIntValue("id"));
                                startActivity(intent);
                            }
                        });
                        dialog.show();
                    }else {
                        Intent intent = new Intent(MyApplication.getContext(), TaskDetailActivity.class);
                        intent.putExtra("task_id", task.getIntValue("task_id"));
                        startActivity(intent);
                    }
                }
            });

            // task_config arrives as a JSON string, so it is parsed here; every task must carry
            // it. Each flag whose string value is "true" adds a label. For example, if only
            // need_view and need_like are true, two labels joined by " + " are shown, followed by
            // the screenshot note. With no true flag, only the note is shown.
            com.alibaba.fastjson.JSONObject config = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(task.getString("task_config"));
            ArrayList detailList = new ArrayList();
            if ("true".equals(config.getString("need_view"))) detailList.add("完播");
            if ("true".equals(config.getString("need_focus"))) detailList.add("关注");
            if ("true".equals(config.getString("need_like"))) detailList.add("点赞");
            if ("true".equals(config.getString("need_trans"))) detailList.add("转发");
            if ("true".equals(config.getString("need_comment"))) detailList.add("评论");
            holder.index_task_detail_name.setText(TextUtils.join(" + ", detailList) + "（带截图）");

            return view;
        }
    }


    //第三方任务
    class ThirdListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mThirdArrayList.size();
        }

        @Override
        public Object getItem(int i) {
            return mThirdArrayList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder holder = null;
            if (view == null) {
                holder = new ViewHolder();
                view = View.inflate(MyApplication.getContext(), R.layout.index_third_listview_item, null);
                holder.bindView(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            final com.alibaba.fastjson.JSONObject jsonObject = (com.alibaba.fastjson.JSONObject) mThirdArrayList.get(position);

            // With next_mode 2, tv_bixudianji is shown and the tip gets leading spaces, leaving
            // room at its start for that view. Otherwise the view is gone and the tip is shown
            // unpadded.
            if (jsonObject.getIntValue("next_mode") == 2) {
                holder.tv_bixudianji.setVisibility(View.VISIBLE);
                holder.tv_tip.setText("                " + jsonObject.getString("tip"));
            } else {
                holder.tv_bixudianji.setVisibility(View.GONE);
                holder.tv_tip.setText(jsonObject.getString("tip"));
            }


            holder.index_task_name.setText(jsonObject.getString("name"));
            // The reward is shown as the raw integer, without the priceText formatting and "+"
            // prefix that the other two adapters use.
            holder.index_task_price.setText("" + jsonObject.getIntValue("reward"));


            // next_time is compared with the current time in epoch seconds. While it is still in
            // the future, the jump button is hidden and its listener removed, and only the
            // countdown is visible.
            if (jsonObject.get("next_time") != null) {
                // For example, if next_time is 3725 seconds from now, temp_time is 3725 and the
                // timer runs 3,725,000 ms with one-second ticks.
                int temp_time = jsonObject.getIntValue("next_time") - (int) (new Date().getTime() / 1000L);


                holder.count_time_container.setVisibility(View.VISIBLE);
                holder.task_jump_btn.setVisibility(View.GONE);
                holder.task_jump_btn.setOnClickListener(null);
                if (temp_time > 0) {
                    // The holder is copied to a final local so that the anonymous timer can update
                    // this row's views on every tick and at the end.
                    final ViewHolder finalViewHolder = holder;
                    thirdCountTimer = new CountDownTimer(temp_time * 1000, 1 * 1000) {

                        @Override
                        public void onTick(long millisUntilFinished) {
                            // Splits the remaining seconds into hours, minutes and seconds. With
                            // 3725 s left, that is 1 h, 2 min, 5 s, shown as 01:02:05. With 125 s
                            // left, the hour is 0, so only 02:05 is shown.
                            long time = millisUntilFinished / 1000;
                            int seconds = (int) (time % 60);
                            int minutes = (int) ((time / 60) % 60);
                            int hour = (int) ((time / 60 / 60) % 60);
                            String content;
                            content = String.format("%02d:%02d", minutes, seconds);
                            if (hour > 0) {
                                content = String.format("%02d:%s", hour, content);
                            }
                            finalViewHolder.tv_count_time.setText(content);
                        }

                        @Override
                        public void onFinish() {
                            // When the countdown ends, the timer swaps back to the button and
                            // attaches the same check_risk click used when no wait is needed.
                            finalViewHolder.count_time_container.setVisibility(View.GONE);
                            finalViewHolder.task_jump_btn.setVisibility(View.VISIBLE);
                            finalViewHolder.task_jump_btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    check_risk(jsonObject);
                                }
                            });
                        }
                    };
                    thirdCountTimer.start();

                } else {
                    // next_time is already past (temp_time ≤ 0), so the button is shown at once
                    // and no timer is started.
                    holder.count_time_container.setVisibility(View.GONE);
                    holder.task_jump_btn.setVisibility(View.VISIBLE);
                    holder.task_jump_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            check_risk(jsonObject);
                        }
                    });
                }
            } else {
                // Without next_time there is no waiting period; the button is active immediately.
                holder.count_time_container.setVisibility(View.GONE);
                holder.task_jump_btn.setVisibility(View.VISIBLE);
                holder.task_jump_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        check_risk(jsonObject);
                    }
                });
            }


            return view;
        }
    }


    //正在进行任务
    class DoingListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mDoingArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return mDoingArrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder holder = null;
            if (view == null) {
                holder = new ViewHolder();
                view = View.inflate(MyApplication.getContext(), R.layout.index_listview_item, null);
                holder.bindView(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            final com.alibaba.fastjson.JSONObject jsonObject = (com.alibaba.fastjson.JSONObject) mDoingArrayList.get(position);
            final com.alibaba.fastjson.JSONObject task = jsonObject.getJSONObject("task");
            holder.index_task_name.setText(task.getString("name"));
            // Unlike ListAdapter, the reward comes from the outer record and the name from the
            // nested task object.
            holder.index_task_price.setText("+" + StringUtils.priceText(jsonObject.getIntValue("reward")) + "元");
            holder.task_jump_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(MyApplication.getContext(), TaskDetailActivity.class);
                    intent.putExtra("task_id", jsonObject.getIntValue("task_id"));
                    startActivity(intent);
                }
            });
            // Here config is already a nested object, not a JSON string, so it is read directly
            // instead of being parsed; the flags become the same labels as in ListAdapter.
            com.alibaba.fastjson.JSONObject config = task.getJSONObject("config");
            ArrayList detailList = new ArrayList();
            if ("true".equals(config.getString("need_view"))) detailList.add("完播");
            if ("true".equals(config.getString("need_focus"))) detailList.add("关注");
            if ("true".equals(config.getString("need_like"))) detailList.add("点赞");
            if ("true".equals(config.getString("need_trans"))) detailList.add("转发");
            if ("true".equals(config.getString("need_comment"))) detailList.add("评论");
            holder.index_task_detail_name.setText(TextUtils.join(" + ", detailList) + "（带截图）");

            return view;
        }
    }

    /**
     * Listens for the refresh action that onCreateView registers.
     */
    public class MsgReceiver extends BroadcastReceiver {
        //必须要重载的方法，用来监听是否有广播发送
        @Override
        public void onReceive(Context context, Intent intent) {
            //由action来区分消息
            if ("broadcast_msg_refresh_index_page_notification".equals(intent.getAction())) {
                // A missing refresh_index extra defaults to 0 and triggers a full network reload;
                // any non-zero value only rebuilds the list from the MyApplication cache.
                int action = intent.getIntExtra("refresh_index", 0);
                init(action == 0);
            }

        }
    }


}
