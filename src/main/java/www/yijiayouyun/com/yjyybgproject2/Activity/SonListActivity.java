/*
 * Shows the signed-in user's list of son accounts, loaded from the server in pages of 20, with
 * pull-to-refresh and pull-up load-more through a SpringView. onCreate wires the views and the
 * refresh listener, then fetches page 1. Each fetch goes through requestData, whose callback fills
 * the count and reward labels and then replaces or extends mArrayList. It then tells the adapter
 * to redraw. The page and loadmore fields are shared between the listener and that callback:
 * load-more advances the page, refresh resets both, and a failed fetch rolls the page back.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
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
import com.facebook.drawee.view.SimpleDraweeView;
import com.liaoinstan.springview.container.DefaultFooter;
import com.liaoinstan.springview.container.DefaultHeader;
import com.liaoinstan.springview.widget.SpringView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import www.yijiayouyun.com.yjyybgproject2.Base.BaseActivity;
import www.yijiayouyun.com.yjyybgproject2.Base.MyApplication;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.MathUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.StringUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.ToastUtil;

public class SonListActivity extends BaseActivity {
    /**
     * 1-based page number sent with each request; only the refresh listener, load-more and the
     * failure paths change it.
     */
    int page = 1;
    /**
     * Set false once a page returns fewer than 20 rows, which makes onLoadmore do nothing until a
     * refresh sets it true again.
     */
    boolean loadmore = true;
    private ListView mListView;
    private ListAdapter mListAdapter;
    /**
     * Holds the fastjson objects taken from the response's list array; the adapter casts each one
     * back to a fastjson JSONObject.
     */
    private ArrayList<Object> mArrayList = new ArrayList<>();
    private LinearLayout white_back_btn;
    private SpringView springView;
    private LinearLayout none_view;
    private TextView tv_son_count,tv_son_reward,tv_nav_title,go_invent_btn;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_sonlist);
        super.onCreate(savedInstanceState);
        springView=(SpringView)findViewById(R.id.springView);
        navbar_container.setBackgroundColor(Color.TRANSPARENT);
         white_back_btn=(LinearLayout)findViewById(R.id.white_back_btn);
         mListView=(ListView)findViewById(R.id.son_listview);
        mListAdapter=new ListAdapter();
        mListView.setAdapter(mListAdapter);
        none_view=(LinearLayout)findViewById(R.id.none_view);
        tv_nav_title=(TextView)findViewById(R.id.tv_nav_title);
        tv_son_count=(TextView)findViewById(R.id.tv_son_count);
        tv_son_reward=(TextView)findViewById(R.id.tv_son_reward);
        go_invent_btn=(TextView)findViewById(R.id.go_invent_btn);
        // setFlags replaces the paint's existing flags with only the underline flag.
        go_invent_btn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG );
        go_invent_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyApplication.getContext(), InventActivity.class);
                startActivity(intent);
            }
        });
        //初始化刷新组件
        springView.setHeader(new DefaultHeader(MyApplication.getContext()));
        springView.setFooter(new DefaultFooter(MyApplication.getContext()));
        springView.setListener(new SpringView.OnFreshListener() {
            @Override
            public void onRefresh() {
                // A refresh starts again from page 1 and re-enables the footer, which a short last
                // page may have hidden.
                loadmore=true;
                page=1;
                springView.setEnableFooter(true);
                try {
                    requestData();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onLoadmore() {
                // Once the last page has been seen, the page counter is not advanced and no
                // request is sent.
                if (loadmore){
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
            // Initial load, with page still at 1.
            requestData();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        white_back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void requestData() throws JSONException {
        JSONObject params = new JSONObject();
        params.put("page", page);
        params.put("limit", 20);
        // Posts a JSON body such as {"page":2,"limit":20} with the token in the Authorization
        // header.
        AndroidNetworking.post("https://user.app.example/v1/user/son/list")
                .addJSONObjectBody(params)
                .addHeaders("Authorization", StringUtils.getToken(true))
                .setTag("son_list")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("son_list",response.toString());
                        // The refresh or load animation is ended before the body is examined, so
                        // it stops for every server reply.
                        springView.onFinishFreshAndLoad();
                        // Re-parsed into fastjson so that getIntValue can be used, which gives 0
                        // for a missing key instead of throwing.
                        com.alibaba.fastjson.JSONObject response_obj=com.alibaba.fastjson.JSONObject.parseObject(response.toString());

                        // Any code other than 200 shows the server's msg and rolls a load-more's
                        // page back.
                        if (response_obj.getIntValue("code")==200){
                            int count=response_obj.getIntValue("count");
                            // The total count is read from the top level of the reply, not from
                            // data.
                            tv_son_count.setText(count+"");
                            if (response_obj.get("data")!=null){
                                com.alibaba.fastjson.JSONObject data=response_obj.getJSONObject("data");
                                int done_task_reward_from_son=data.getIntValue("done_task_reward_from_son");
                                tv_son_reward.setText(""+ StringUtils.priceText(done_task_reward_from_son));
                                if (data.get("list")!=null){
                                    JSONArray son_list=data.getJSONArray("list");
                                    if (!son_list.isEmpty()) {
                                        // The threshold must match the limit of 20 sent in the
                                        // request: for example, page 3 returning 7 rows marks it
                                        // as the last page and hides the footer.
                                        if (son_list.size() < 20) {
                                            loadmore = false;
                                            springView.setEnableFooter(false);
                                        }
                                        // Page 1 is cleared only once the reply is in hand, so
                                        // old rows stay visible while a refresh is running.
                                        if (page == 1) {
                                            mArrayList.clear();
                                        }
                                        mArrayList.addAll(son_list);
                                        none_view.setVisibility(View.GONE);
                                    }else{
                                        // An empty page 1 clears the list and shows the empty
                                        // view; an empty later page leaves the rows as they are.
                                        if (page==1){
                                            mArrayList.clear();
                                            none_view.setVisibility(View.VISIBLE);
                                        }
                                    }
                                } else{
                                    if (page==1){
                                        none_view.setVisibility(View.VISIBLE);
                                        mArrayList.clear();
                                    }
                                }
                            }else{
                                if (page==1){
                                    none_view.setVisibility(View.VISIBLE);
                                    mArrayList.clear();
                                }
                            }
                            // Runs for every code-200 reply, whichever branch above changed the
                            // list.
                            mListAdapter.notifyDataSetChanged();
                        }else{
                            ToastUtil.show(MyApplication.getContext(),response_obj.getString("msg"));
                            if (page>1){
                                // Undoes the page++ from onLoadmore so that the next load-more
                                // asks for the same page again; page 1 has nothing to undo.
                                page--;
                            }
                        }

                    }
                    @Override
                    public void onError(ANError anError) {
                        // A network error ends the animation and gives a load-more's page back;
                        // the list is left as it was.
                        springView.onFinishFreshAndLoad();
                        if (page>1){
                            page--;
                        }
                    }
                });
    }

    /**
     * Reads mArrayList directly, so it must be notified after each change; the item id is just the
     * position.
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
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewHolder viewHolder = null;
            // Views are inflated only when none is recycled; a recycled view brings its ViewHolder
            // in its tag.
            if (convertView == null) {

                viewHolder = new ViewHolder();
                convertView = View.inflate(MyApplication.getContext(), R.layout.sonlist_item, null);
                viewHolder.bindView(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            com.alibaba.fastjson.JSONObject son = (com.alibaba.fastjson.JSONObject) mArrayList.get(position);
            // A missing head_img_url passes a null Uri, which clears whatever image the recycled
            // view still showed.
            viewHolder.iv_son_head_pic.setImageURI(son.getString("head_img_url") == null ? null : Uri.parse(son.getString("head_img_url")));
            // Falls back to the account's code when the nickname is null or empty.
            if (TextUtils.isEmpty(son.getString("wx_nick_name"))){
                viewHolder.tv_son_name.setText(son.getString("code"));
            }else{
                viewHolder.tv_son_name.setText(son.getString("wx_nick_name"));
            }
            // The reward to the parent is formatted by StringUtils.priceText and shown with a
            // leading plus sign.
            viewHolder.tv_cash.setText("+"+StringUtils.priceText(son.getIntValue("total_reward_to_parent")));
            // create_time is read as an int and turned into a string before MathUtils formats it,
            // with null as the second argument.
            viewHolder.tv_son_create_time.setText(MathUtils.timeStamp2Date(son.getIntValue("create_time")+"",null));


            return convertView;
        }

        /**
         * Caches the four child views of a row so getView does not look them up again on reuse.
         */
        class ViewHolder {
            public SimpleDraweeView iv_son_head_pic;
            public TextView tv_son_name,tv_cash,tv_son_create_time;

            public void bindView(View view) {
                 iv_son_head_pic=(SimpleDraweeView)view.findViewById(R.id.iv_son_head_pic);
                 tv_son_name=(TextView)view.findViewById(R.id.tv_son_name);
                 tv_cash=(TextView)view.findViewById(R.id.tv_cash);
                 tv_son_create_time=(TextView)view.findViewById(R.id.tv_son_create_time);
            }
        }
    }
}
