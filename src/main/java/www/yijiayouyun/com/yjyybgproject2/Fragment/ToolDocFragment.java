/*
 * Shows a searchable, pageable list of text documents fetched from a list endpoint, ten per
 * request, inside a pull-to-refresh container. Search, pull-down refresh, resume and first
 * creation all reset the page to 1 and call requestList, while pull-up loading increments the page
 * first. The shared fields page and loadmore carry the paging state between the listeners and the
 * network callbacks, and mArrayList is the single backing list the adapter reads. Each row can
 * copy its content to the clipboard; admin users can also open an edit screen or delete the item
 * through delete_action, which removes the row locally on success.
 */
package www.yijiayouyun.com.yjyybgproject2.Fragment;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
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

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import www.yijiayouyun.com.yjyybgproject2.Activity.AdminDocActivity;
import www.yijiayouyun.com.yjyybgproject2.Base.MyApplication;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.NetUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.StringUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.ToastUtil;

public class ToolDocFragment extends Fragment{

    private ListView listview;
    /**
     * Holds the fastjson objects from the list endpoint's data array; getView casts every entry to
     * com.alibaba.fastjson.JSONObject, so nothing else may be added.
     */
    private ArrayList<Object> mArrayList = new ArrayList<>();
    private ListAdapter mListAdapter;
    private EditText search_input;
    private TextView search_btn;

    private SpringView springView;
    /**
     * 1-based page index sent with each list request; a failed load-more steps it back so the next
     * attempt asks for the same page.
     */
    private int page = 1;//翻页

    /**
     * Becomes false once a response has fewer than 10 items or no data, turning onLoadmore into a
     * no-op until a refresh or search sets it true again.
     */
    private boolean loadmore = true;

    /**
     * Empties the backing list without notifying the adapter, so callers must call
     * notifyDataSetChanged afterwards.
     */
    private void init_data(){
        mArrayList.clear();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        //初始化Views
        View view = inflater.inflate(R.layout.fragment_tool_doc, null, false);
        // The search button is shown only while the input has focus; the listener reads
        // search_btn, which is assigned below, and this works because focus callbacks run only
        // after onCreateView has finished.
        search_input = (EditText)view.findViewById(R.id.search_input);
        search_input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    search_btn.setVisibility(View.VISIBLE);
                }else {
                    search_btn.setVisibility(View.GONE);
                }
            }
        });

        search_btn = (TextView)view.findViewById(R.id.search_btn);
        search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new search restarts from the first page so its response replaces the list
                // instead of appending to it.
                page = 1;
                loadmore = true;
                try {
                    requestList();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        listview = (ListView)view.findViewById(R.id.listview);

        springView = (SpringView)view.findViewById(R.id.springView);
        springView.setHeader(new DefaultHeader(MyApplication.getContext()));
        springView.setFooter(new DefaultFooter(MyApplication.getContext()));
        // Refresh and load-more share requestList; the value of page decides whether the response
        // replaces the list (page 1) or extends it.
        springView.setListener(new SpringView.OnFreshListener() {
            @Override
            public void onRefresh() {
                page = 1;//翻页
                loadmore = true;
                try {
                    requestList();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onLoadmore() {

                // When the last page was short, pulling up does nothing, and the response handler
                // has already disabled the footer.
                if(loadmore){
                    page++;//翻页
                    try {
                        requestList();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Clearing and notifying before the first request shows an empty list until data arrives.
        mListAdapter = new ListAdapter();
        listview.setAdapter(mListAdapter);

        init_data();
        mListAdapter.notifyDataSetChanged();

        try {
            requestList();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resetting page to 1 makes the load on resume replace the list rather than append to it.
        page=1;

        // With an expired token, the list is requested only from dowork, after refreshToken
        // completes; if faillcallback runs instead, no request is made.
        if(NetUtils.isTokenExpire()){
            NetUtils netUtil = new NetUtils();
            netUtil.setCallback(new NetUtils.Callback() {
                @Override
                public void dowork() {
                    try {
                        requestList();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void faillcallback() {

                }

                @Override
                public void upload_finish(String filename) {

                }
            });
            netUtil.refreshToken();
        }else {
            try {
                requestList();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes one document on the server by its id and, on code 200, removes the item at position
     * from the local list. position is the adapter index captured when the row was last bound.
     */
    public void delete_action(int doc_id, final int position) throws JSONException {
        JSONObject postObject = new JSONObject();
        postObject.put("id", doc_id);
        AndroidNetworking
                .post("https://admin.api.example/v1/doc/del")
                .addJSONObjectBody(postObject)
                .addHeaders("Authorization", StringUtils.getAdminToken(true))
                .setTag("tici_list")
                .setPriority(Priority.MEDIUM).build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("ToolDoc", response.toString());
                        com.alibaba.fastjson.JSONObject jsonObject = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
                        // The response is parsed again with fastjson; success depends on the
                        // body's code field, and any other code shows the body's msg text.
                        int status = jsonObject.getIntValue("code");
                        if (status == 200){
                            mArrayList.remove(position);
                            mListAdapter.notifyDataSetChanged();
                            ToastUtil.show(MyApplication.getContext(), "已删除");
                        }else {
                            ToastUtil.show(MyApplication.getContext(), jsonObject.getString("msg"));
                        }
                    }
                    @Override
                    public void onError(ANError anError) {
                        // Also ends any running refresh or load animation before showing the
                        // error.
                        springView.onFinishFreshAndLoad();
                        ToastUtil.show(MyApplication.getContext(), anError.getMessage());
                    }
                });
    }

    /**
     * Posts the page, a fixed limit of 10 and the current search text, then updates the list in
     * the callback. Example: on page 1 a response with 7 items clears the list, adds the 7, sets
     * loadmore false and hides the footer; on page 2 a response with 10 items is appended and
     * keeps loading enabled.
     */
    public void requestList() throws JSONException {
        JSONObject postObject = new JSONObject();
        postObject.put("page", page);
        postObject.put("limit", 10);
        postObject.put("keyword", search_input.getText().toString());
        AndroidNetworking
                .post("https://user.api.example/v1/doc/list")
                .addJSONObjectBody(postObject)
                .addHeaders("Authorization", StringUtils.getToken(true))
                .setTag("tici_list")
                .setPriority(Priority.MEDIUM).build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("ToolDoc", response.toString());
                        // Stopping the header or footer animation first ensures it ends even when
                        // the code is not 200 and nothing else changes.
                        springView.onFinishFreshAndLoad();
                        com.alibaba.fastjson.JSONObject jsonObject = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
                        int status = jsonObject.getIntValue("code");
                        if (status == 200) {
                            if (jsonObject.get("data") != null) {
                                JSONArray arryList = jsonObject.getJSONArray("data");
                                // A page shorter than the limit of 10 is treated as the last one.
                                if (arryList.size() < 10) {
                                    loadmore = false;
                                    springView.setEnableFooter(false);
                                }else {
                                    loadmore = true;
                                    springView.setEnableFooter(true);
                                }
                                // Clearing happens here, after the response arrives, so the old
                                // rows stay visible while a refresh is in flight.
                                if(page == 1)
                                    init_data();
                                mArrayList.addAll(arryList);
                                mListAdapter.notifyDataSetChanged();
                            }else {
                                loadmore = false;
                                springView.setEnableFooter(false);
                                if(page == 1)
                                    init_data();
                                mListAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        springView.onFinishFreshAndLoad();
                        // Example: if loading page 3 fails, page goes back to 2, so the next
                        // pull-up requests page 3 again; page never drops below 1.
                        if(page > 1){
                            page--;
                        }
                        ToastUtil.show(MyApplication.getContext(), anError.getMessage());
                    }
                });
    }
    /**
     * Adapts mArrayList to rows of R.layout.doc_cell; item ids are simply list positions.
     */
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
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // A new row is inflated and its ViewHolder stored as the tag only when no recycled
            // view is supplied; otherwise the cached holder is reused.
            if(convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(MyApplication.getContext(), R.layout.doc_cell, null);
                holder.bindView(convertView);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder)convertView.getTag();
            }
            // Listeners are reattached on every bind so a recycled row acts on its current item
            // and position, not the ones it showed before.
            final com.alibaba.fastjson.JSONObject task = (com.alibaba.fastjson.JSONObject) mArrayList.get(position);
            holder.tv_content.setText(task.getString("content"));
            holder.go_tici_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For non-admin users this button does nothing; admins open AdminDocActivity
                    // with the id converted to a string and the content text.
                    if(StringUtils.getIsAdmin()){
                        Intent intent = new Intent(getActivity(), AdminDocActivity.class);
                        intent.putExtra("id", ""+task.getIntValue("id"));
                        intent.putExtra("content", task.getString("content"));
                        startActivity(intent);
                    }
                }
            });
            holder.more_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copies the row's content as plain text to the system clipboard, replacing
                    // whatever was there.
                    ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    //创建一个新的文本clip对象
                    ClipData clip = ClipData.newPlainText("Label", task.getString("content"));
                    //把clip对象放在clipboardManager中
                    cmb.setPrimaryClip(clip);

                    ToastUtil.show(MyApplication.getContext(), "文案已复制");
                }
            });

            // Visibility is set in both branches because a recycled row would otherwise keep the
            // state from its previous item.
            if(StringUtils.getIsAdmin()){
                holder.delete_btn.setVisibility(View.VISIBLE);
            }else {
                holder.delete_btn.setVisibility(View.GONE);
            }
            holder.delete_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the positive button of this confirmation dialog calls delete_action;
                    // the negative button just closes it.
                    new AlertDialog.Builder(getActivity())
                            .setTitle("删除操作")
                            .setMessage("确定要删除该项吗?")
                            .setIcon(R.mipmap.ic_launcher)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    try {
                                        delete_action(task.getIntValue("id"), position);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            })
                            .create().show();
                }
            });
            return convertView;
        }
    }
    /**
     * Caches the four views of one row, looked up once in bindView so that later binds skip
     * findViewById.
     */
    class ViewHolder{
        public TextView tv_content;
        public LinearLayout more_btn;
        public LinearLayout go_tici_btn;
        public LinearLayout delete_btn;

        public void bindView(View v){
            tv_content = (TextView)v.findViewById(R.id.tv_content);
            more_btn = (LinearLayout)v.findViewById(R.id.more_btn);
            go_tici_btn = (LinearLayout)v.findViewById(R.id.go_tici_btn);
            delete_btn = (LinearLayout)v.findViewById(R.id.delete_btn);
        }
    }
}
