/*
 * Lets a logged-in user fill in a task with a name, a link and up to five per-action counts, each
 * priced by a unit price fetched from the server. onCreate either redirects to login, or binds the
 * form, saves any pid from the launching URI into shared preferences and requests unit prices.
 * Each edit of a count recomputes the total through cal_price. The pay button runs add_task, which
 * validates the form and posts the task with the stored pid. On success it passes any returned
 * payment parameters to WXUtils.wxPay, clears the pid and closes. The unit-price fields are shared
 * by the price request, the total and the price labels.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import www.yijiayouyun.com.yjyybgproject2.Base.BaseActivity;
import www.yijiayouyun.com.yjyybgproject2.Base.MyApplication;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.SPUtil;
import www.yijiayouyun.com.yjyybgproject2.utils.StringUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.ToastUtil;
import www.yijiayouyun.com.yjyybgproject2.utils.WXUtils;

public class EditAdActivity extends BaseActivity {

    private LinearLayout white_back_btn;
    private ImageView intro_detail_btn;
    private AVLoadingIndicatorView loading_view;
    private ImageView tip_btn;
    private TextView tv_pay_fee;

    /**
     * The five count fields share one text watcher and one focus listener; task name and link are
     * only read when submitting.
     */
    private EditText mEdTaskName,mEdAdLink,mEdWanbolvCount,mEdDianzanCount,mEdPinglunCount,mEdZhuanfaCount,mEdFensiCount;
    private TextView mTvWanbolvPrice,mTvDianzanPrice,mTvPinglunPrice,mTvZhuanfaPrice,mTvFensiPrice;
    /**
     * Unit prices filled in by get_task_price. They stay 0 until a successful response, so before
     * that, or after a failed request, every count adds 0 to the total.
     */
    int mDianzanPrice = 0,mWanbolvPrice = 0,mZhuanfaPrice = 0,mFensiPrice = 0,mPinglunPrice = 0;


    /**
     * Set only from the launching URI's pid parameter; add_task reads the copy kept in shared
     * preferences, not this field.
     */
    private int mPid = 0;


    /**
     * Sums count times unit price over the five count fields and writes the result to the total;
     * an empty field adds nothing. Example: 100 in the Dianzan field at unit price 5 plus 20 in
     * the Pinglun field at 10 gives 500 + 200 = 700, shown through StringUtils.priceText. Runs on
     * every count edit and again once prices arrive.
     */
    private void cal_price() {
        int _price = 0;
        if (!TextUtils.isEmpty(mEdDianzanCount.getText().toString())){
            _price += Integer.parseInt(mEdDianzanCount.getText().toString()) * mDianzanPrice;
        }
        if (!TextUtils.isEmpty(mEdPinglunCount.getText().toString())){
            _price += Integer.parseInt(mEdPinglunCount.getText().toString()) * mPinglunPrice;
        }
        if (!TextUtils.isEmpty(mEdZhuanfaCount.getText().toString())){
            _price += Integer.parseInt(mEdZhuanfaCount.getText().toString()) * mZhuanfaPrice;
        }
        if (!TextUtils.isEmpty(mEdFensiCount.getText().toString())){
            _price += Integer.parseInt(mEdFensiCount.getText().toString()) * mFensiPrice;
        }
        if (!TextUtils.isEmpty(mEdWanbolvCount.getText().toString())){
            _price += Integer.parseInt(mEdWanbolvCount.getText().toString()) * mWanbolvPrice;
        }
        tv_pay_fee.setText(StringUtils.priceText(_price));
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_edit_ad);
        super.onCreate(savedInstanceState);
        // Without a stored access_token, the login screen is started and this screen closes, with
        // none of the views or listeners below bound.
        if (TextUtils.isEmpty(SPUtil.getString("access_token","",this))){
            Intent _login_intent = new Intent(this, LoginActivity.class);
            startActivity(_login_intent);
            finish();
        }else {
            Intent _intent = getIntent();
            Uri _uri = _intent.getData();
            // The pid query parameter is kept in shared preferences so add_task can still read it
            // when the task is created. Without a URI or without the parameter, a pid stored
            // earlier is left untouched.
            if (_uri != null) {
                String _pid = _uri.getQueryParameter("pid");
                if (_pid != null) {
                    mPid = Integer.parseInt(_pid);
                    SPUtil.putString("pid", "" + mPid, MyApplication.getContext());
                }
            }
            white_back_btn = (LinearLayout)findViewById(R.id.white_back_btn);
            intro_detail_btn = (ImageView)findViewById(R.id.intro_detail_btn);
            tv_pay_fee = (TextView)findViewById(R.id.tv_pay_fee);
            loading_view = (AVLoadingIndicatorView)findViewById(R.id.edit_loading_view);

            mEdTaskName = (EditText)findViewById(R.id.ed_task_name);
            mEdAdLink = (EditText)findViewById(R.id.ed_ad_link);
            mEdWanbolvCount = (EditText)findViewById(R.id.ed_wanbolv_count);
            mEdDianzanCount = (EditText)findViewById(R.id.ed_dianzan_count);
            mEdPinglunCount = (EditText)findViewById(R.id.ed_pinglun_count);
            mEdZhuanfaCount = (EditText)findViewById(R.id.ed_zhuanfa_count);
            mEdFensiCount = (EditText)findViewById(R.id.ed_fensi_count);

            mTvDianzanPrice = (TextView)findViewById(R.id.tv_dianzan_price);
            mTvWanbolvPrice = (TextView)findViewById(R.id.tv_wanbolv_price);
            mTvZhuanfaPrice = (TextView)findViewById(R.id.tv_zhuanfa_price);
            mTvPinglunPrice = (TextView)findViewById(R.id.tv_pinglun_price);
            mTvFensiPrice = (TextView)findViewById(R.id.tv_fensi_price);


            tip_btn = (ImageView)findViewById(R.id.tip_btn);


            tip_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shows a fixed notice; the positive button's empty listener simply lets the
                    // dialog close.
                    new AlertDialog.Builder(EditAdActivity.this).setTitle("提示")
                            .setMessage("注：\n1：本平台所有任务均由真实账号完成，会出现少量逃粉掉赞的现象，如介意请慎拍！\n\n" +
                                    "2：根据抖音算法机制，平台会给小部分用户进行任务的二次推送，用户第二次完成任务后，有助于提高您账号的权重！")
                            .setIcon(R.mipmap.ic_launcher)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).create().show();
                }
            });



            /**
             * 非focus时，showHint; focus时，不showHint
             */
            View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // The cast holds because this listener is attached only to the five count
                    // EditTexts. On gaining focus the hint is stashed in the view tag and cleared;
                    // on losing focus it is restored from the tag, so this relies on a gain always
                    // coming before a loss.
                    EditText _ed = (EditText)v;
                    if (!hasFocus) {
                        _ed.setHint(_ed.getTag().toString());
                    } else {
                        _ed.setTag(_ed.getHint().toString());
                        _ed.setHint("");
                    }
                }
            };

            TextWatcher textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Fires for an edit in any of the five count fields; cal_price rereads all of
                    // them, so which field changed does not matter.
                    cal_price();
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            };

            mEdWanbolvCount.addTextChangedListener(textWatcher);
            mEdDianzanCount.addTextChangedListener(textWatcher);
            mEdPinglunCount.addTextChangedListener(textWatcher);
            mEdZhuanfaCount.addTextChangedListener(textWatcher);
            mEdFensiCount.addTextChangedListener(textWatcher);

            mEdWanbolvCount.setOnFocusChangeListener(focusChangeListener);
            mEdDianzanCount.setOnFocusChangeListener(focusChangeListener);
            mEdPinglunCount.setOnFocusChangeListener(focusChangeListener);
            mEdZhuanfaCount.setOnFocusChangeListener(focusChangeListener);
            mEdFensiCount.setOnFocusChangeListener(focusChangeListener);

            LinearLayout pay_btn = (LinearLayout)findViewById(R.id.pay_btn);

            pay_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A JSONException while building the request body is only printed; the user
                    // sees no message.
                    try {
                        add_task();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            intro_detail_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent _intent = new Intent(MyApplication.getContext(), IntrolActivity.class);
                    startActivity(_intent);
                }
            });

            white_back_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            // Started after every listener is bound; when the response arrives it fills the price
            // labels and reprices any counts typed in the meantime.
            try {
                get_task_price();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the server for unit prices with matter_type 1, showing the loading indicator until
     * either a response or an error comes back.
     */
    private void get_task_price() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("matter_type",1);
        loading_view.show();
        AndroidNetworking.post("https://api.example/v2/trade/item/price")
                .addHeaders("Authorization", StringUtils.getToken(true))
                .addJSONObjectBody(jsonObject)
                .setTag("get_task_price")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("get_task_price",response.toString());
                        loading_view.hide();
                        // The org.json response is re-parsed with fastjson so getIntValue can be
                        // used; that yields 0 for a missing key, which prices that action at 0.
                        com.alibaba.fastjson.JSONObject jsonObject = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
                        if (jsonObject.getIntValue("code") == 200){
                            com.alibaba.fastjson.JSONObject data = jsonObject.getJSONObject("data");
                            // Server keys map to fields as comment to Pinglun, view to Wanbolv,
                            // trans to Zhuanfa, focus to Fensi and like to Dianzan. add_task sends
                            // the counts under the same keys with a _num suffix.
                            mPinglunPrice = data.getIntValue("comment");
                            mWanbolvPrice = data.getIntValue("view");
                            mZhuanfaPrice = data.getIntValue("trans");
                            mFensiPrice = data.getIntValue("focus");
                            mDianzanPrice = data.getIntValue("like");

                            mTvDianzanPrice.setText("单价："+StringUtils.priceText(mDianzanPrice)+"/个");
                            mTvWanbolvPrice.setText("单价："+StringUtils.priceText(mWanbolvPrice)+"/个");
                            mTvPinglunPrice.setText("单价："+StringUtils.priceText(mPinglunPrice)+"/个");
                            mTvZhuanfaPrice.setText("单价："+StringUtils.priceText(mZhuanfaPrice)+"/个");
                            mTvFensiPrice.setText("单价："+StringUtils.priceText(mFensiPrice)+"/个");
                            cal_price();
                        }else {
                            // Any code other than 200 shows the server's msg text and leaves the
                            // unit prices as they were.
                            ToastUtil.show(MyApplication.getContext(),jsonObject.getString("msg"));
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        // On a request error only the indicator is hidden; prices keep their
                        // previous values and no message appears.
                        loading_view.hide();
                    }
                });
    }

    /**
     * Checks run in order and stop at the first failure with a toast: name, link, each count
     * against 1500, then at least one count filled. Only then is the create-task body built and
     * posted.
     */
    private void add_task() throws JSONException {
        String _name = mEdTaskName.getText().toString();
        String _matter = mEdAdLink.getText().toString();
        String _view_num = mEdWanbolvCount.getText().toString();
        String _dianzan_num = mEdDianzanCount.getText().toString();
        String _pinglun_num = mEdPinglunCount.getText().toString();
        String _transmit_num = mEdZhuanfaCount.getText().toString();
        String _focus_num = mEdFensiCount.getText().toString();
        if (TextUtils.isEmpty(_name)){
            ToastUtil.show(MyApplication.getContext(),"请输入任务名称");
            return;
        }else if (TextUtils.isEmpty(_matter)){
            ToastUtil.show(MyApplication.getContext(),"请输入广告链接");
            return;
        }

        // Number of task counts left blank; each filled count may not exceed 1500
        int _task_empty_count = 0;
        if (TextUtils.isEmpty(_view_num)){
            _task_empty_count++;
        }else if (Integer.parseInt(_view_num)>1500){
            ToastUtil.show(MyApplication.getContext(),"根据您当前的视频判断，投放数量单次最高为1500，多次投放郊果更佳，感谢您对日进斗米的支持！");
            return;
        }
        if (TextUtils.isEmpty(_dianzan_num)){
            _task_empty_count++;
        }else if (Integer.parseInt(_dianzan_num)>1500){
            ToastUtil.show(MyApplication.getContext(),"根据您当前的视频判断，投放数量单次最高为1500，多次投放郊果更佳，感谢您对日进斗米的支持！");
            return;
        }
        if (TextUtils.isEmpty(_pinglun_num)){
            _task_empty_count++;
        }else if (Integer.parseInt(_pinglun_num)>1500){
            ToastUtil.show(MyApplication.getContext(),"根据您当前的视频判断，投放数量单次最高为1500，多次投放郊果更佳，感谢您对日进斗米的支持！");
            return;
        }
        if (TextUtils.isEmpty(_transmit_num)){
            _task_empty_count++;
        }else if (Integer.parseInt(_transmit_num)>1500){
            ToastUtil.show(MyApplication.getContext(),"根据您当前的视频判断，投放数量单次最高为1500，多次投放郊果更佳，感谢您对日进斗米的支持！");
            return;
        }
        if (TextUtils.isEmpty(_focus_num)){
            _task_empty_count++;
        }else if (Integer.parseInt(_focus_num)>1500){
            ToastUtil.show(MyApplication.getContext(),"根据您当前的视频判断，投放数量单次最高为1500，多次投放郊果更佳，感谢您对日进斗米的支持！");
            return;
        }

        // 5 means every count field was left blank, so there is nothing to order.
        if (_task_empty_count == 5){
            ToastUtil.show(MyApplication.getContext(),"至少选择一种任务");
            return;
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name",_name);
        // Start time goes out in whole seconds, with milliseconds truncated: 5,999 ms becomes 5.
        jsonObject.put("start_time",new Date().getTime() / 1000);
        // The "0" default stands for no stored pid; in that case pull_uid is left out of the body
        // entirely.
        String _pid = SPUtil.getString("pid","0",MyApplication.getContext());
        if (Integer.parseInt(_pid) != 0){
            jsonObject.put("pull_uid",Integer.parseInt(_pid));
        }
        com.alibaba.fastjson.JSONObject item = new com.alibaba.fastjson.JSONObject();
        item.put("name",_name);
        item.put("type",1);
        com.alibaba.fastjson.JSONObject config = new com.alibaba.fastjson.JSONObject();
        config.put("url",_matter);
        // The link's config is placed inside matter as a JSON string, not as a nested object.
        item.put("config",config.toJSONString());
        jsonObject.put("matter",item);
        com.alibaba.fastjson.JSONObject config0 = new com.alibaba.fastjson.JSONObject();
        // Counts are sent as the raw typed strings, so a blank count goes out as an empty string,
        // not as 0 and not omitted.
        config0.put("view_num",_view_num);
        config0.put("focus_num",_focus_num);
        config0.put("like_num",_dianzan_num);
        config0.put("trans_num",_transmit_num);
        config0.put("comment_num",_pinglun_num);
        jsonObject.put("config",config0);
        Log.d("add_task_body",jsonObject.toString());
        loading_view.show();
        // Uses the same Authorization header source as the price request.
        AndroidNetworking.post("https://api.example/v1/trade/create")
                .addHeaders("Authorization", StringUtils.getToken(true))
                .addJSONObjectBody(jsonObject)
                .setTag("EditAd")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.d("editAd",response.toString());
                        loading_view.hide();
                        com.alibaba.fastjson.JSONObject jsonObject = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
                        if (jsonObject.getIntValue("code") == 200){
                            // Payment starts only when the response carries data; its wxpay_params
                            // object is handed to WXUtils.wxPay with a null second argument.
                            if (jsonObject.get("data") != null){
                                com.alibaba.fastjson.JSONObject data = jsonObject.getJSONObject("data");
                                com.alibaba.fastjson.JSONObject wxpay_params = data.getJSONObject("wxpay_params");
                                WXUtils.wxPay(wxpay_params, null);
                            }
                            // The stored pid is removed only after a successful create, so a
                            // failed attempt keeps it for a retry; the screen then closes.
                            SPUtil.remove("pid", MyApplication.getContext());
                            finish();
                            ToastUtil.show(MyApplication.getContext(),"发布成功");
                        }else {
                            // On a non-200 code the form stays open with its input, so the user
                            // can correct it and submit again.
                            ToastUtil.show(MyApplication.getContext(),jsonObject.getString("msg"));
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        // A request error only hides the indicator; the form and stored pid stay
                        // as they were.
                        loading_view.hide();
                    }
                });
    }



}
