/*
 * Lets the user pick recipient user ids of one of two kinds and returns them to the calling
 * screen. The kinds are supply_to 3, sent to the server as type 1, and supply_to 4, sent as type
 * 2. Choosing a radio button restores that kind's saved ids into checked_list and reloads a paged
 * list into mArrayList, which ListAdapter shows. A keyword search fills mSearchArrayList, which
 * SearchListAdapter shows; both adapters toggle ids in the same checked_list. Each search row asks
 * requestExsitUser whether the user is already in the list, and requestAddUser toggles that
 * membership. Confirming stores the ids comma-joined under the supply_to key and returns them as
 * the result.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

import www.yijiayouyun.com.yjyybgproject2.Base.BaseActivity;
import www.yijiayouyun.com.yjyybgproject2.Base.MyApplication;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.MathUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.SPUtil;
import www.yijiayouyun.com.yjyybgproject2.utils.StringUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.ToastUtil;

public class ChooseUserActivity extends BaseActivity {
    private ListView mListView;
    private ListView mSearchListView;
    private ListAdapter mListAdapter;
    private SearchListAdapter mSearchListAdapter;
    /**
     * Holds the rows returned by requestData, always added from a fastjson JSONArray, so the casts
     * to fastjson JSONObject in the adapters and loops rely on every element being one.
     */
    private ArrayList<Object> mArrayList = new ArrayList<>();
    /**
     * Rows from the keyword search, refilled by requestAllData and shown by SearchListAdapter.
     */
    private ArrayList<Object> mSearchArrayList = new ArrayList<>();
    private SpringView springView;
    private RadioGroup radioGroup;
    private RadioButton rb_user;
    private RadioButton rb_user_and_son;
    private EditText ed_keyword;
    private TextView search_btn;
    private CheckBox all_checkbox;
    private LinearLayout tip_container;
    /**
     * When true, requestData sends limit -1 instead of 20 and replaces checked_list with the id of
     * every loaded row.
     */
    boolean is_all_checked = false;
    /**
     * Stays -1 until a radio button is chosen, then is 3 or 4. It also serves as the SPUtil key
     * under which the selected ids are saved, and maps to the request "type" 1 or 2.
     */
    int supply_to = -1;
    /**
     * Selected user ids, shared by both adapters, the confirm handler and cal_son_num. The
     * checkbox handlers add an id only when checkIntExist returns -1, so toggling never creates
     * duplicates.
     */
    private ArrayList<Integer> checked_list = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_choose_user);
        super.onCreate(savedInstanceState);
        tv_nav_title.setText("选择用户");
        tv_nav_right.setText("确定");
        tv_nav_right.setTextColor(Color.BLACK);
        tv_nav_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Since supply_to is only -1, 3 or 4, the supply_to > 0 test covers both kinds. A
                // chosen kind with nothing selected is rejected here, so substring(1) below never
                // runs on an empty string.
                if (supply_to == -1) {
                    ToastUtil.show(MyApplication.getContext(), "请选择发送用户");
                    return;
                } else if (supply_to > 0 && checked_list.size() == 0) {
                    ToastUtil.show(MyApplication.getContext(), "请选择发送用户");
                    return;
                } else {
                    // Each id is prefixed with a comma and the leading one is then cut off. For
                    // example, checked_list [12, 7] builds ",12,7", and "12,7" is stored under key
                    // "3" or "4", which is the same format the radio handler splits back.
                    String uids = "";
                    for (Integer uid : checked_list) {
                        uids = uids + "," + uid;
                    }
                    SPUtil.putString(supply_to + "", uids.substring(1), MyApplication.getContext());

                    Intent mIntent = new Intent();
                    mIntent.putExtra("supply_to", supply_to);
                    // The ArrayList itself is passed as a Serializable extra, and the caller
                    // receives result code 0.
                    mIntent.putExtra("supply_to_uids", checked_list);
                    setResult(0, mIntent);
                    finish();
                }
            }
        });
        all_checkbox = (CheckBox) findViewById(R.id.all_checkbox);
        tip_container = (LinearLayout) findViewById(R.id.tip_container);
        ed_keyword = (EditText) findViewById(R.id.ed_keyword);
        search_btn = (TextView) findViewById(R.id.search_btn);
        radioGroup = (RadioGroup) findViewById(R.id.rg_type);
        rb_user = (RadioButton) findViewById(R.id.rb_user);
        rb_user_and_son = (RadioButton) findViewById(R.id.rb_user_and_son);
        // Unchecking resets the radio label and clears the selection. Both directions then reload
        // from page 1, so a check makes requestData refill checked_list with all loaded ids.
        all_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                is_all_checked = b;
                if (!b) {
                    rb_user_and_son.setText("指定用户徒弟");
                    checked_list.clear();
                }
                init();
            }
        });
        // Both branches are identical except for the supply_to value.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (rb_user.isChecked()) {
                    // Unchecking the all box can fire its listener, which clears checked_list and
                    // calls init while supply_to still holds the old kind. For that reason the
                    // list is cleared and restored only after this call, or the restored ids would
                    // be wiped.
                    all_checkbox.setChecked(false);
                    is_all_checked = false;
                    supply_to = 3;
                    checked_list.clear();
                    // Restores the ids last saved for this kind by the confirm handler. For
                    // example, "12,7" becomes [12, 7]; any non-numeric piece would make
                    // Integer.parseInt throw.
                    String uids = SPUtil.getString(supply_to + "", "", MyApplication.getContext());
                    if (!TextUtils.isEmpty(uids)) {
                        for (String uid : uids.split(",")) {
                            checked_list.add(Integer.parseInt(uid));
                        }
                    }
                    tip_container.setVisibility(View.GONE);
                    // Clearing the keyword makes requestAllData below only empty the search list,
                    // and makes the following init request send no keyword.
                    ed_keyword.setText("");
                    try {
                        requestAllData();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    init();
                } else if (rb_user_and_son.isChecked()) {
                    all_checkbox.setChecked(false);
                    is_all_checked = false;
                    supply_to = 4;
                    checked_list.clear();
                    String uids = SPUtil.getString(supply_to + "", "", MyApplication.getContext());
                    if (!TextUtils.isEmpty(uids)) {
                        for (String uid : uids.split(",")) {
                            checked_list.add(Integer.parseInt(uid));
                        }
                    }
                    tip_container.setVisibility(View.GONE);
                    ed_keyword.setText("");
                    try {
                        requestAllData();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    init();
                }
            }
        });
        mListView = (ListView) findViewById(R.id.listview);
        mListAdapter = new ListAdapter();
        mListView.setAdapter(mListAdapter);
        mSearchListView = (ListView) findViewById(R.id.searchlistview);
        mSearchListAdapter = new SearchListAdapter();
        mSearchListView.setAdapter(mSearchListAdapter);
        springView = (SpringView) findViewById(R.id.springView);
        springView.setHeader(new DefaultHeader(MyApplication.getContext()));
        springView.setFooter(new DefaultFooter(MyApplication.getContext()));
        // A pull-down refresh restarts from page 1. A pull-up only advances page while loadmore is
        // true, and requestData rolls page back if that fetch fails.
        springView.setListener(new SpringView.OnFreshListener() {
            @Override
            public void onRefresh() {
                init();
            }

            @Override
            public void onLoadmore() {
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
        // With an empty keyword, requestAllData only clears the search results and sends nothing.
        search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    requestAllData();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Paging state for requestData: page is the 1-based page to fetch, and loadmore turns false
     * once a page returns fewer than 20 rows.
     */
    int page = 1;
    boolean loadmore = true;

    /**
     * Resets paging and re-enables the footer before fetching page 1. The page-1 response then
     * replaces mArrayList instead of appending to it.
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
     * Searches by keyword on the first page with a limit of 20. With an empty keyword it only
     * clears the search list and sends nothing.
     */
    public void requestAllData() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("page", 1);
        jsonObject.put("limit", 20);
        if (!TextUtils.isEmpty(ed_keyword.getText().toString())) {
            jsonObject.put("keyword", ed_keyword.getText().toString());
            // Unlike the other requests, this one goes to the admin service and uses the admin
            // token, and it carries no type, so results are not limited to the chosen kind.
            AndroidNetworking.post("https://admin.service.example/v1/user/list")
                    .addJSONObjectBody(jsonObject)
                    .addHeaders("Authorization", StringUtils.getAdminToken(true))
                    .setTag("admin_list")
                    .setPriority(Priority.MEDIUM)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(org.json.JSONObject response) {
                            Log.d("admin_list", response.toString());
                            com.alibaba.fastjson.JSONObject mJsonObject = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
                            if (mJsonObject.getIntValue("code") == 200) {
                                int count = mJsonObject.getIntValue("count");
                                // The list is cleared before data is checked, so a successful
                                // response without data leaves the search list empty.
                                mSearchArrayList.clear();
                                if (mJsonObject.get("data") != null) {
                                    JSONArray jsonArray = mJsonObject.getJSONArray("data");
                                    // The tip area is shown only while search results are on
                                    // screen; the radio handler hides it again.
                                    tip_container.setVisibility(View.VISIBLE);
                                    mSearchArrayList.addAll(jsonArray);
                                    mSearchListAdapter.notifyDataSetChanged();
                                } else {
                                    tip_container.setVisibility(View.GONE);
                                    ToastUtil.show(MyApplication.getContext(), "未搜索到用户");
                                    mSearchListAdapter.notifyDataSetChanged();
                                }
                            } else {
                                ToastUtil.show(MyApplication.getContext(), mJsonObject.getString("msg"));
                            }
                        }

                        @Override
                        public void onError(ANError anError) {
                            // A network error only ends the refresh animation and leaves the
                            // search list as it was.
                            springView.onFinishFreshAndLoad();
                        }
                    });
        } else {
            mSearchArrayList.clear();
            mSearchListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Fetches one page of the list for the current kind. The body carries page, limit (-1 while
     * the all box is checked, otherwise 20), an optional keyword and type. If supply_to is still
     * -1, no type is sent.
     */
    public void requestData() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("page", page);
        jsonObject.put("limit", is_all_checked ? -1 : 20);
        if (!TextUtils.isEmpty(ed_keyword.getText().toString())) {
            jsonObject.put("keyword", ed_keyword.getText().toString());
        }
        if (supply_to == 3) {
            jsonObject.put("type", 1);
        } else if (supply_to == 4) {
            jsonObject.put("type", 2);
        }
        AndroidNetworking.post("https://user.service.example/v1/user/fav/list")
                .addJSONObjectBody(jsonObject)
                .addHeaders("Authorization", StringUtils.getToken(true))
                .setTag("admin_list")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(org.json.JSONObject response) {
                        Log.d("admin_list", response.toString());
                        // The refresh/load animation is ended first, for every response, before
                        // the code is examined.
                        springView.onFinishFreshAndLoad();
                        com.alibaba.fastjson.JSONObject mJsonObject = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
                        if (mJsonObject.getIntValue("code") == 200) {
                            int count = mJsonObject.getIntValue("count");
                            if (mJsonObject.get("data") != null) {
                                JSONArray jsonArray = mJsonObject.getJSONArray("data");
                                // A page shorter than 20 rows is taken as the last one. For
                                // example, page 2 returning 7 rows sets loadmore false and hides
                                // the footer, so onLoadmore stops fetching.
                                if (jsonArray.size() < 20) {
                                    loadmore = false;
                                    springView.setEnableFooter(false);
                                }
                                // Page 1 replaces the list and later pages append to it.
                                if (page == 1) {
                                    mArrayList.clear();
                                }
                                mArrayList.addAll(jsonArray);
                                mListAdapter.notifyDataSetChanged();
                                // The selection is rebuilt from every row loaded so far, across
                                // all pages, not just from this response.
                                if (is_all_checked) {
                                    checked_list.clear();
                                    // The double cast through the raw ArrayList lets the Object
                                    // list be iterated as fastjson JSONObject; any other element
                                    // type would throw ClassCastException.
                                    for (com.alibaba.fastjson.JSONObject mData : (ArrayList<com.alibaba.fastjson.JSONObject>) (ArrayList) mArrayList) {
                                        checked_list.add(mData.getIntValue("id"));
                                    }
                                }
                                cal_son_num();
                            } else {
                                // A response without data empties the list only on page 1; on a
                                // later page the list and loadmore are left unchanged.
                                if (page == 1) {
                                    mArrayList.clear();
                                    mListAdapter.notifyDataSetChanged();
                                }
                            }
                        } else {
                            // Rolls back the page that was advanced in onLoadmore, so the next
                            // pull requests the same page again. For example, a failing page 3
                            // sets page back to 2, and the next pull asks for 3 again.
                            if (page > 1) {
                                page--;
                            }
                            ToastUtil.show(MyApplication.getContext(), mJsonObject.getString("msg"));
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // A network error gets the same rollback, plus the end of the animation.
                        springView.onFinishFreshAndLoad();
                        if (page > 1) {
                            page--;
                        }
                    }
                });
    }

    /**
     * Binds keyword-search rows. Its checkbox edits the shared checked_list and then refreshes the
     * main list so both views agree. Every bind also queries the server for the row's action
     * label.
     */
    class SearchListAdapter extends BaseAdapter {

        @Override
        public Object getItem(int i) {
            return mSearchArrayList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getCount() {
            return mSearchArrayList.size();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final ViewHolder mViewHolder;
            if (view == null) {
                mViewHolder = new ViewHolder();
                view = View.inflate(MyApplication.getContext(), R.layout.choose_user_item, null);
                mViewHolder.bindView(view);
                view.setTag(mViewHolder);
            } else {
                mViewHolder = (ViewHolder) view.getTag();
            }
            final com.alibaba.fastjson.JSONObject jsonObject = (com.alibaba.fastjson.JSONObject) mSearchArrayList.get(i);
            // The listener is rebound on every bind because rows are recycled, so it must capture
            // this position's jsonObject.
            mViewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An absent id is added; a present one is removed by the index checkIntExist
                    // returns, after a bounds check on that index.
                    if (checkIntExist(jsonObject.getIntValue("id")) == -1) {
                        checked_list.add(jsonObject.getInteger("id"));
                        ((CheckBox) view).setChecked(true);
                    } else {
                        int position = checkIntExist(jsonObject.getIntValue("id"));
                        if (position >= 0 && position < checked_list.size()) {
                            checked_list.remove(position);
                            ((CheckBox) view).setChecked(false);
                        }
                    }
                    // Only the main list is redrawn, because the clicked box was already set
                    // directly.
                    mListAdapter.notifyDataSetChanged();
                }
            });
            // setChecked does not fire the OnClickListener, so restoring the state here never
            // toggles checked_list.
            if (checkIntExist(jsonObject.getIntValue("id")) != -1) {
                mViewHolder.checkBox.setChecked(true);
            } else {
                mViewHolder.checkBox.setChecked(false);
            }
            try {
                // Sends one network request each time a row is bound, including on scroll. The tag
                // check inside requestExsitUser discards answers meant for a row that has since
                // been reused.
                requestExsitUser(jsonObject.getIntValue("id"), mViewHolder.tv_action);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mViewHolder.tv_action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The toggle removes a user that is already saved, so such a row asks to delete.
                    boolean is_exist = "删除".equals(((TextView) view).getText().toString());
                    // Only the dialog text depends on the label. Confirming always calls
                    // requestAddUser, which posts to the toggle endpoint and so adds or removes
                    // depending on the server's state.
                    new AlertDialog.Builder(ChooseUserActivity.this)
                            .setTitle(is_exist ? "从常用联系人删除" : "添加到常用联系人")
                            .setMessage(is_exist ? "确定要将该用户从常用联系人删除?" : "确定要将该用户添加到常用联系人吗?")
                            .setIcon(R.mipmap.ic_launcher)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // A type must be chosen; with supply_to -1 the toggle request
                                    // would carry no type.
                                    if (supply_to != 3 && supply_to != 4) {
                                        ToastUtil.show(MyApplication.getContext(), "请选择类型");
                                        return;
                                    } else {
                                        try {
                                            requestAddUser(jsonObject.getInteger("id"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    }).create().show();
                }
            });
            // Tapping the mobile number copies it to the clipboard.
            mViewHolder.tv_mobile.setText(jsonObject.getString("mobile"));
            mViewHolder.tv_mobile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); // 获取 剪切板 的 服务
                    clip.setPrimaryClip(ClipData.newPlainText("Label", jsonObject.getString("mobile"))); // 将内容放入 剪切板
                    ToastUtil.show(MyApplication.getContext(), "手机号已复制");
                }
            });
            mViewHolder.tv_user_id.setText(jsonObject.getString("id"));
            mViewHolder.tv_user_id.setVisibility(View.VISIBLE);
            // fastjson's getIntValue yields 0 when dson_num is missing.
            mViewHolder.tv_son_num.setText("徒弟:" + jsonObject.getIntValue("dson_num"));
            // When a parent is present, tapping its mobile number opens AdminMainActivity with
            // that number as keyword and type 1.
            final com.alibaba.fastjson.JSONObject parent = jsonObject.getJSONObject("parent");
            if (parent != null) {
                mViewHolder.tv_pid.setText(parent.getString("mobile"));
                mViewHolder.tv_pid.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent mIntent = new Intent(MyApplication.getContext(), AdminMainActivity.class);
                        mIntent.putExtra("keyword", parent.getString("mobile"));
                        mIntent.putExtra("type", 1);
                        startActivity(mIntent);
                    }
                });
            } else {
                mViewHolder.tv_pid.setText("");
            }
            // create_time is read as an int and handed to MathUtils.timeStamp2Date as a decimal
            // string, with null as the second argument.
            mViewHolder.tv_son_create_time.setText(MathUtils.timeStamp2Date(jsonObject.getIntValue("create_time") + "", null));
            // Shows wx_nick_name, falling back to username when the nickname is missing or empty.
            if (TextUtils.isEmpty(jsonObject.getString("wx_nick_name"))) {
                mViewHolder.tv_son_name.setText(jsonObject.getString("username"));
            } else {
                mViewHolder.tv_son_name.setText(jsonObject.getString("wx_nick_name"));
            }
            return view;
        }

        /**
         * Caches the row's child views in the view tag, so recycled rows skip the findViewById
         * lookups.
         */
        class ViewHolder {
            public TextView tv_mobile;
            public TextView tv_son_name;
            public TextView tv_son_create_time;
            public TextView tv_user_id;
            public TextView tv_son_num;
            public CheckBox checkBox;
            public TextView tv_action;
            public TextView tv_pid;

            public void bindView(View v) {
                tv_mobile = (TextView) v.findViewById(R.id.tv_mobile);
                tv_son_name = (TextView) v.findViewById(R.id.tv_son_name);
                tv_son_create_time = (TextView) v.findViewById(R.id.tv_son_create_time);
                tv_user_id = (TextView) v.findViewById(R.id.tv_user_id);
                tv_son_num = (TextView) v.findViewById(R.id.tv_son_num);
                tv_pid = (TextView) v.findViewById(R.id.tv_pid);
                checkBox = (CheckBox) v.findViewById(R.id.checkbox);
                tv_action = (TextView) v.findViewById(R.id.tv_action);
            }
        }

    }

    /**
     * Binds the rows fetched by requestData. They come from the list for the chosen kind, so every
     * action label is fixed to delete, and checkbox changes recount the total through cal_son_num.
     */
    class ListAdapter extends BaseAdapter {

        @Override
        public Object getItem(int i) {
            return mArrayList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getCount() {
            return mArrayList.size();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final ViewHolder mViewHolder;
            if (view == null) {
                mViewHolder = new ViewHolder();
                view = View.inflate(MyApplication.getContext(), R.layout.choose_user_item, null);
                mViewHolder.bindView(view);
                view.setTag(mViewHolder);
            } else {
                mViewHolder = (ViewHolder) view.getTag();
            }
            // The row object is captured for the listeners below, which are rebound on every bind
            // because views are recycled.
            final com.alibaba.fastjson.JSONObject jsonObject = (com.alibaba.fastjson.JSONObject) mArrayList.get(i);
            mViewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (checkIntExist(jsonObject.getIntValue("id")) == -1) {
                        checked_list.add(jsonObject.getInteger("id"));
                        ((CheckBox) view).setChecked(true);
                    } else {
                        int position = checkIntExist(jsonObject.getIntValue("id"));
                        if (position >= 0 && position < checked_list.size()) {
                            checked_list.remove(position);
                            ((CheckBox) view).setChecked(false);
                        }
                    }
                    // Only the total is recomputed; the clicked box was already set directly, so
                    // no adapter refresh is needed.
                    cal_son_num();
                }
            });
            if (checkIntExist(jsonObject.getIntValue("id")) != -1) {
                mViewHolder.checkBox.setChecked(true);
            } else {
                mViewHolder.checkBox.setChecked(false);
            }
            // While the all box is checked, every row shows as checked. requestData has already
            // put every loaded id into checked_list.
            if (is_all_checked) {
                mViewHolder.checkBox.setChecked(true);
            }
            // Fixed label, unlike the search list, which asks requestExsitUser for it.
            mViewHolder.tv_action.setText("删除");
            mViewHolder.tv_action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(ChooseUserActivity.this)
                            .setTitle("从常用联系人删除")
                            .setMessage("确定要将该用户从常用联系人删除?")
                            .setIcon(R.mipmap.ic_launcher)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (supply_to != 3 && supply_to != 4) {
                                        ToastUtil.show(MyApplication.getContext(), "请选择类型");
                                        return;
                                    } else {
                                        try {
                                            // Confirming posts to the toggle endpoint, which for a
                                            // row of this list removes it, and on success reloads
                                            // both lists.
                                            requestAddUser(jsonObject.getInteger("id"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    }).create().show();
                }
            });
            mViewHolder.tv_mobile.setText(jsonObject.getString("mobile"));
            mViewHolder.tv_mobile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); // 获取 剪切板 的 服务
                    clip.setPrimaryClip(ClipData.newPlainText("Label", jsonObject.getString("mobile"))); // 将内容放入 剪切板
                    ToastUtil.show(MyApplication.getContext(), "手机号已复制");
                }
            });
            mViewHolder.tv_user_id.setText(jsonObject.getString("id"));
            mViewHolder.tv_user_id.setVisibility(View.VISIBLE);
            mViewHolder.tv_son_num.setText("徒弟:" + jsonObject.getIntValue("dson_num"));
            final com.alibaba.fastjson.JSONObject parent = jsonObject.getJSONObject("parent");
            if (parent != null) {
                mViewHolder.tv_pid.setText(parent.getString("mobile"));
                mViewHolder.tv_pid.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent mIntent = new Intent(MyApplication.getContext(), AdminMainActivity.class);
                        mIntent.putExtra("keyword", parent.getString("mobile"));
                        mIntent.putExtra("type", 1);
                        startActivity(mIntent);
                    }
                });
            } else {
                mViewHolder.tv_pid.setText("");
            }
            mViewHolder.tv_son_create_time.setText(MathUtils.timeStamp2Date(jsonObject.getIntValue("create_time") + "", null));
            if (TextUtils.isEmpty(jsonObject.getString("wx_nick_name"))) {
                mViewHolder.tv_son_name.setText(jsonObject.getString("username"));
            } else {
                mViewHolder.tv_son_name.setText(jsonObject.getString("wx_nick_name"));
            }
            return view;
        }

        class ViewHolder {
            public TextView tv_mobile;
            public TextView tv_son_name;
            public TextView tv_son_create_time;
            public TextView tv_user_id;
            public TextView tv_son_num;
            public CheckBox checkBox;
            public TextView tv_action;
            public TextView tv_pid;

            public void bindView(View v) {
                tv_mobile = (TextView) v.findViewById(R.id.tv_mobile);
                tv_son_name = (TextView) v.findViewById(R.id.tv_son_name);
                tv_son_create_time = (TextView) v.findViewById(R.id.tv_son_create_time);
                tv_user_id = (TextView) v.findViewById(R.id.tv_user_id);
                tv_son_num = (TextView) v.findViewById(R.id.tv_son_num);
                tv_pid = (TextView) v.findViewById(R.id.tv_pid);
                checkBox = (CheckBox) v.findViewById(R.id.checkbox);
                tv_action = (TextView) v.findViewById(R.id.tv_action);
            }
        }

    }

    /**
     * Linear search returning the index of uid in checked_list, or -1. The == unboxes the Integer,
     * so values are compared, not references.
     */
    private int checkIntExist(int uid) {
        for (int i = 0; i < checked_list.size(); i++) {
            if (checked_list.get(i) == uid) return i;
        }
        return -1;
    }

    /**
     * Only for supply_to 4, this sums dson_num over loaded rows whose id is selected and shows the
     * sum on the radio label. For example, rows 12 (dson 3), 7 (dson 5) and 9 (dson 2) with [12,
     * 7] selected give 8, and the label ends in "(8)". Ids picked only from search results and not
     * present in mArrayList add nothing.
     */
    private void cal_son_num() {
        if (supply_to == 4) {
            int son_num = 0;
            for (com.alibaba.fastjson.JSONObject mData : (ArrayList<com.alibaba.fastjson.JSONObject>) (ArrayList) mArrayList) {
                int mPosition = checkIntExist(mData.getIntValue("id"));
                if (mPosition != -1) {
                    son_num += mData.getIntValue("dson_num");
                }
            }
            // A zero sum restores the plain label with no count.
            if (son_num > 0) {
                rb_user_and_son.setText("指定用户徒弟(" + son_num + ")");
            } else {
                rb_user_and_son.setText("指定用户徒弟");
            }
        }
    }

    /**
     * Posts the user id and the current kind's type to the toggle endpoint. On success it clears
     * the keyword, empties the search list and reloads the main list from page 1. On error it only
     * ends the refresh animation.
     */
    public void requestAddUser(int uid) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", uid);
        if (supply_to == 3) {
            jsonObject.put("type", 1);
        } else if (supply_to == 4) {
            jsonObject.put("type", 2);
        }
        AndroidNetworking.post("https://user.service.example/v1/user/fav/toggle")
                .addJSONObjectBody(jsonObject)
                .addHeaders("Authorization", StringUtils.getToken(true))
                .setTag("admin_add_fav")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(org.json.JSONObject response) {
                        Log.d("choose_user", response.toString());
                        com.alibaba.fastjson.JSONObject mJsonObject = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
                        if (mJsonObject.getIntValue("code") == 200) {
                            ToastUtil.show(MyApplication.getContext(), "设置成功");
                            // Clearing the keyword first makes requestAllData only clear the
                            // search list, and keeps the init request from filtering by the old
                            // keyword.
                            ed_keyword.setText("");
                            try {
                                requestAllData();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            init();
                        } else {
                            ToastUtil.show(MyApplication.getContext(), mJsonObject.getString("msg"));
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        springView.onFinishFreshAndLoad();
                    }
                });
    }

    /**
     * Asks whether uid is already in the chosen kind's list and sets the row's action label
     * accordingly: gray delete when present, blue add otherwise.
     */
    public void requestExsitUser(final int uid, final TextView tv_action) throws JSONException {
        // The tag is written before the request goes out, so the response can check that this
        // TextView still shows the same uid.
        tv_action.setTag(uid);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", uid);
        if (supply_to == 3) {
            jsonObject.put("type", 1);
        } else if (supply_to == 4) {
            jsonObject.put("type", 2);
        }
        AndroidNetworking.post("https://user.service.example/v1/user/fav/exist")
                .addJSONObjectBody(jsonObject)
                .addHeaders("Authorization", StringUtils.getToken(true))
                .setTag("admin_add_fav")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(org.json.JSONObject response) {
                        Log.d("choose_user", response.toString());
                        // A recycled row now showing another user keeps that user's label.
                        if (!Integer.valueOf(uid).equals(tv_action.getTag())) {
                            return;
                        }
                        com.alibaba.fastjson.JSONObject mJsonObject = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
                        if (mJsonObject.getIntValue("code") == 200) {
                            // getBooleanValue yields false when data is missing, so such a row is
                            // labelled add.
                            boolean is_exist = mJsonObject.getBooleanValue("data");
                            if (is_exist) {
                                tv_action.setTextColor(Color.LTGRAY);
                                tv_action.setText("删除");
                            } else {
                                tv_action.setTextColor(Color.BLUE);
                                tv_action.setText("添加");
                            }
                        } else {
                            ToastUtil.show(MyApplication.getContext(), mJsonObject.getString("msg"));
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // On a network error the label keeps whatever it last showed, and only the
                        // refresh animation is ended.
                        springView.onFinishFreshAndLoad();
                    }
                });
    }

}
