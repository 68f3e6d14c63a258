/*
 * Shows a paged, searchable list of name/content items fetched from a server, always headed by a
 * fixed local welcome entry that init_data builds. onCreateView wires up the search box,
 * pull-to-refresh and load-more. Each of these changes the shared page and loadmore fields and
 * then calls requestList, whose response either replaces the list (page 1) or appends to it. Each
 * row can open TiciActivity, start FloatingService with its text, or, for every row but the first,
 * be deleted through delete_action. reqIsAudit decides on its own whether go_app_btn is shown, and
 * onResume refreshes the token through NetUtils before reloading when it has expired.
 */
package www.yijiayouyun.com.yjyybgproject2.Fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.liaoinstan.springview.container.DefaultFooter;
import com.liaoinstan.springview.container.DefaultHeader;
import com.liaoinstan.springview.widget.SpringView;

import java.util.ArrayList;

import org.json.JSONException;

import www.yijiayouyun.com.yjyybgproject2.Activity.MainActivity;
import www.yijiayouyun.com.yjyybgproject2.Activity.TiciActivity;
import www.yijiayouyun.com.yjyybgproject2.Base.MyApplication;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.Service.FloatingService;
import www.yijiayouyun.com.yjyybgproject2.utils.MathUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.NetUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.StringUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.ToastUtil;

public class ToolIndexFragment extends Fragment {
    private EditText search_input;
    private TextView search_btn;
    private ImageView go_app_btn;
    private ImageView tici_add_btn;
    private ListView listview;
    private ListAdapter mListAdapter;
    /**
     * Backing store for ListAdapter, holding fastjson JSONObject rows. Index 0 is the welcome
     * entry put there by init_data, and server items follow in the order they arrived.
     */
    private ArrayList<Object> mArrayList=new ArrayList<Object>();
    private SpringView springView;
    /**
     * One-based page number sent to the list endpoint. Search, refresh and onResume reset it to 1,
     * onLoadmore increments it, and a failed request steps it back.
     */
    private int page=1;
    /**
     * Whether another page may exist. requestList sets it to false when a response brings fewer
     * than 10 items or no data field, and onLoadmore reads it before asking for more.
     */
    private boolean loadmore=true;

    /**
     * Clears everything and leaves only the welcome entry. requestList calls this before adding
     * page-1 results, so repeated refreshes never stack duplicate welcome rows or stale items.
     */
    private void init_data(){
        mArrayList.clear();
        JSONObject j1=new JSONObject();
        j1.put("name","欢迎使用抖米提词");
        j1.put("content","直播总忘词，大纲材料一大堆，细节内容找半天？直播就用抖米提词！抖米提词，手机提词免费用，告别卡顿不NG，让你在镜头前优雅自信~抖米提词是真正免费的专业提词器，可靠、易用，可广泛用于短视频Vlog拍摄、直播提词、培训提词、演讲提词等各种需要提词器的场景，功能全面和强大。让您告别忘词，一镜到底。后续更有多款美颜滤镜及虚拟背景功能，敬请期待！");
        mArrayList.add(j1);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_tool_index,null,false);
        search_input=view.findViewById(R.id.search_input);
        // The search button is visible only while the input has focus. search_btn is assigned just
        // below, and the listener reads it only when focus changes later.
        search_input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus){
                    search_btn.setVisibility(View.VISIBLE);
                }else {
                    search_btn.setVisibility(View.GONE);
                }
            }
        });
        search_btn=view.findViewById(R.id.search_btn);
        search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new search starts again from page 1 with load-more allowed. requestList reads
                // the keyword from search_input when it is called, so the results match the text
                // shown at that moment.
                page=1;
                loadmore=true;
                try {
                    requestList();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        go_app_btn=view.findViewById(R.id.go_app_btn);
        go_app_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(),MainActivity.class));
            }
        });
        tici_add_btn=view.findViewById(R.id.tici_add_btn);
        tici_add_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i=new Intent(MyApplication.getContext(), TiciActivity.class);
                startActivity(i);
            }
        });
        listview=view.findViewById(R.id.listview);
        springView=view.findViewById(R.id.springView);
        springView.setHeader(new DefaultHeader(MyApplication.getContext()));
        springView.setFooter(new DefaultFooter(MyApplication.getContext()));
        springView.setListener(new SpringView.OnFreshListener() {
            @Override
            public void onRefresh() {
                // Turns the footer back on, since an earlier short page may have turned it off,
                // then restarts paging from page 1.
                springView.setEnableFooter(true);
                page=1;
                loadmore=true;
                try {
                    requestList();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onLoadmore() {
                // page is incremented before the request is sent. If the request fails,
                // requestList's onError decrements it again, so the next pull asks for the same
                // page.
                if (loadmore==true){
                    page+=1;
                    try {
                        requestList();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        mListAdapter=new ListAdapter();
        listview.setAdapter(mListAdapter);

        // Shows the welcome entry at once, before any network result arrives, so the list is never
        // empty while the first request is pending.
        init_data();
        mListAdapter.notifyDataSetChanged();
        try {
            requestList();
            reqIsAudit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        page=1;
        // When NetUtils reports the token has expired, the list and status requests wait until
        // refreshToken calls dowork. If the refresh fails, faillcallback does nothing and no
        // request is sent.
        if (NetUtils.isTokenExpire()){
            NetUtils net=new NetUtils();
            net.setCallback(new NetUtils.Callback() {
                @Override
                public void faillcallback() {

                }

                @Override
                public void dowork() {
                    try {
                        requestList();
                        reqIsAudit();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void upload_finish(String path) {

                }
            });
            net.refreshToken();
        }else {
            try {
                requestList();
                reqIsAudit();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Posts an empty body to the status endpoint. Only a response with code 200 and a true data
     * value makes go_app_btn visible. Nothing here hides the button again, and errors are ignored,
     * so it otherwise keeps the visibility set in the layout.
     */
    public void reqIsAudit(){
        org.json.JSONObject badgeJson = new org.json.JSONObject();
        AndroidNetworking.post("https://user.api.example/v1/open/status")
                .addJSONObjectBody(badgeJson)
                .addHeaders("Authorization",StringUtils.getToken(true))
                .setTag("tici_list")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(org.json.JSONObject response) {
                        Log.d("tici_debug",response.toString());
                        // Re-parses the org.json response from its string form into a fastjson
                        // object, so the fastjson getters with defaults (getIntValue,
                        // getBooleanValue) can be used.
                        JSONObject resp= (JSONObject) JSONObject.parse(response.toString());
                        int code=resp.getIntValue("code");
                        if (code==200){
                            Object data=resp.get("data");
                            if (data!=null){
                                boolean ret=resp.getBooleanValue("data");
                                if (ret){
                                    go_app_btn.setVisibility(View.VISIBLE);
                                }

                            }

                        }

                    }
                    @Override
                    public void onError(ANError anError) {

                    }
                });
    }

    /**
     * Asks the server to delete item list_id. On code 200 it removes the row at position from
     * mArrayList and redraws; on any other code it shows the server's msg in a toast. position is
     * the adapter position captured when the row's confirm dialog was built.
     */
    public void delete_action(int list_id,int position) throws JSONException {
        org.json.JSONObject badgeJson = new org.json.JSONObject();
        badgeJson.put("id",list_id);

        AndroidNetworking.post("https://user.api.example/v1/article/del")
                .addJSONObjectBody(badgeJson)
                .addHeaders("Authorization",StringUtils.getToken(true))
                .setTag("tici_list")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(org.json.JSONObject response) {
                        Log.d("tici_debug",response.toString());
                        JSONObject resp= (JSONObject) JSONObject.parse(response.toString());
                        int code=resp.getIntValue("code");
                        if (code==200){
                            mArrayList.remove(position);
                            mListAdapter.notifyDataSetChanged();
                            ToastUtil.show(MyApplication.getContext(),"已删除");
                        }else{
                            ToastUtil.show(MyApplication.getContext(),resp.getString("msg"));
                        }

                    }
                    @Override
                    public void onError(ANError anError) {
                        // Ends any running header or footer animation, because a delete can fail
                        // while a refresh is still shown.
                        springView.onFinishFreshAndLoad();
                        ToastUtil.show(MyApplication.getContext(),anError.getMessage());
                    }
                });
    }

    /**
     * Posts page, a fixed limit of 10 and the current keyword. A page that comes back with fewer
     * than 10 items is treated as the last one.
     */
    public void requestList() throws JSONException {
        org.json.JSONObject badgeJson = new org.json.JSONObject();
        badgeJson.put("page",page);
        badgeJson.put("limit",10);
        badgeJson.put("keyword",search_input.getText().toString());
        AndroidNetworking.post("https://user.api.example/v1/article/list")
                .addJSONObjectBody(badgeJson)
                .addHeaders("Authorization",StringUtils.getToken(true))
                .setTag("tici_list")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(org.json.JSONObject response) {
                        Log.d("tici_debug",response.toString());
                        // Stops the refresh or load animation on every response, including non-200
                        // codes, which otherwise leave the list and paging flags as they were.
                        springView.onFinishFreshAndLoad();
                        JSONObject resp= (JSONObject) JSONObject.parse(response.toString());
                        int code=resp.getIntValue("code");
                        if (code==200){
                            Object data=resp.get("data");
                            if (data!=null){

                                JSONArray array=resp.getJSONArray("data");
                                // For example, if page 1 returns 7 items, loadmore becomes false,
                                // the footer is turned off, and the list shows 8 rows (the welcome
                                // entry plus 7). If page 2 returns exactly 10, the footer stays on
                                // for page 3.
                                if (array.size()<10){
                                    loadmore=false;
                                    springView.setEnableFooter(false);
                                }else {
                                    loadmore=true;
                                    springView.setEnableFooter(true);
                                }
                                // first page replaces the list, keeping the welcome entry on top
                                if (page==1){
                                    init_data();
                                }
                                mArrayList.addAll(array);
                                mListAdapter.notifyDataSetChanged();

                            }else {
                                // A missing data field counts as the end of results. On page 1 the
                                // list shrinks to the welcome entry alone, which is what a search
                                // with no matches shows.
                                loadmore=false;
                                springView.setEnableFooter(false);
                                if (page==1){
                                    init_data();
                                }
                                mListAdapter.notifyDataSetChanged();
                            }

                        }

                    }
                    @Override
                    public void onError(ANError anError) {
                        springView.onFinishFreshAndLoad();
                        // Undoes onLoadmore's increment so the failed page is requested again next
                        // time. A failure on page 1 leaves page at 1.
                        if (page>1){
                            page--;
                        }
                        ToastUtil.show(MyApplication.getContext(),anError.getMessage());
                    }
                });
    }

    /**
     * Renders mArrayList directly, so every change to that list must be followed by
     * notifyDataSetChanged. Item ids are just positions.
     */
    class ListAdapter extends BaseAdapter{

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
        public View getView(final int position, View view, ViewGroup viewGroup) {
            View converView = null;
            ViewHolder holder;
            // Inflates a new row and caches its child views in a ViewHolder tag. Recycled rows
            // reuse the holder, so findViewById runs only once per row view.
            if (view == null) {
                holder = new ViewHolder();
                converView = View.inflate(MyApplication.getContext(), R.layout.tici_cell, null);
                holder.bindView(converView);
                converView.setTag(holder);
            } else {
                converView = view;
                holder = (ViewHolder) converView.getTag();
            }
            JSONObject task=(JSONObject) mArrayList.get(position);
            holder.tv_title.setText(task.getString("name"));
            holder.tv_content.setText(task.getString("content"));
            // The date is set only when create_time is present. timeStamp2Date is given the
            // integer timestamp as a string.
            if (task.getObject("create_time", int.class) != null){
                holder.tv_time.setText(MathUtils.timeStamp2Date(task.getIntValue("create_time")+"",null));
            }
            // Row 0 is the local welcome entry, which has no timestamp and no server id, so its
            // date and delete button are hidden. Other rows must set them visible again because
            // row views are recycled.
            if (position==0){
                holder.tv_time.setVisibility(View.INVISIBLE);
                holder.more_btn.setVisibility(View.INVISIBLE);
            }else {
                holder.tv_time.setVisibility(View.VISIBLE);
                holder.more_btn.setVisibility(View.VISIBLE);
            }
            // The listeners are rebound on every getView call so that they capture this row's task
            // and position, not those of the row the view last showed.
            holder.start_tici_ttb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String tici_name=task.getString("name");
                    String tici_content=task.getString("content");

                    startFloatingImageDisplayService(tici_name,tici_content,mArrayList);

                }
            });
            holder.go_tici_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i=new Intent(getActivity(),TiciActivity.class);
                    // The welcome entry has no server id, so the id extra is sent only for server
                    // rows. The id is passed as a string.
                    if (position!=0)
                        i.putExtra("id",task.getIntValue("id")+"");
                    i.putExtra("name",task.getString("name"));
                    i.putExtra("content",task.getString("content"));
                    startActivity(i);
                }
            });
            holder.more_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The confirm dialog calls delete_action only from its positive button,
                    // passing this row's server id and position. The negative button only closes
                    // the dialog.
                    new AlertDialog.Builder(getActivity())
                            .setTitle("删除操作")
                            .setMessage("确定要删除该项吗?")
                            .setIcon(R.mipmap.ic_launcher)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override

                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        delete_action(task.getIntValue("id"),position);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }})
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override

                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .create().show();
                }
            });
            return converView;
        }
    }

    /**
     * Holds one row's child views, filled once by bindView and stored as the row view's tag.
     */
    class ViewHolder {
        public LinearLayout go_tici_btn;
        public ImageView start_tici_ttb;



        public TextView tv_title;
        public TextView tv_content;
        public TextView tv_time;
        public LinearLayout more_btn;

        public void bindView(View converView) {
            tv_title = (TextView) converView.findViewById(R.id.tv_title);
            tv_content = (TextView) converView.findViewById(R.id.tv_content);
            tv_time = (TextView)converView.findViewById(R.id.tv_time);
            go_tici_btn=converView.findViewById(R.id.go_tici_btn);
            start_tici_ttb=converView.findViewById(R.id.start_tici_btn);
            more_btn=converView.findViewById(R.id.more_btn);
        }
    }

    /**
     * Returns at once if FloatingService.isStarted is set. Without overlay permission it shows a
     * toast and opens the system overlay-permission screen for this package with request code 1,
     * and it does not start the service, so the user has to tap again after granting. Otherwise it
     * sends the chosen name, content and the whole item list to FloatingService.
     */
    public void startFloatingImageDisplayService(String tici_name,String tici_content,ArrayList<Object> arrayList) {
        if(FloatingService.isStarted)
            return;
        if (!Settings.canDrawOverlays(getActivity())) {
            ToastUtil.show(MyApplication.getContext(),"当前无权限，请授权");
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:"+ getActivity().getPackageName())), 1);
        }else {
            Intent intent = new Intent(getActivity(), FloatingService.class);
            intent.putExtra("name",tici_name);
            intent.putExtra("content",tici_content);
            // ArrayList is Serializable, so the Serializable overload of putExtra carries the
            // whole list, welcome entry included.
            intent.putExtra("array",arrayList);
            getActivity().startService(intent);
        }


    }
}
