/*
 * Lets the user fill in an ad task form and submit it. The form has a name, a link and five count
 * fields, and a total updates as the user types. get_task_price loads the five unit prices from
 * the server into the int fields and shows them, first when the view is built and again each time
 * the fragment is shown. cal_price multiplies each non-empty count by its price on every keystroke
 * and shows the sum. The pay button runs add_task, which checks the form, builds a nested JSON
 * body and posts it; on a code 200 reply it passes the reply's wxpay_params to WXUtils.wxPay. Each
 * request shows loading_view and hides it again on reply or error.
 */
package www.yijiayouyun.com.yjyybgproject2.Fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import www.yijiayouyun.com.yjyybgproject2.Activity.IntrolActivity;
import www.yijiayouyun.com.yjyybgproject2.Base.MyApplication;
import www.yijiayouyun.com.yjyybgproject2.R;
import www.yijiayouyun.com.yjyybgproject2.utils.StringUtils;
import www.yijiayouyun.com.yjyybgproject2.utils.ToastUtil;
import www.yijiayouyun.com.yjyybgproject2.utils.WXUtils;

public class EditAdFragment extends Fragment {
    private TextView tv_pay_fee;
    private AVLoadingIndicatorView loading_view;
    private EditText mEdTaskName;
    private EditText mEdAdLink;
    private EditText mEdWanbolvCount;
    private EditText mEdDianzanCount;
    private EditText mEdPinglunCount;
    private EditText mEdZhuanfaCount;
    private EditText mEdFensiCount;
    private ImageView tip_btn;
    private ImageView intro_detail_btn;
    private LinearLayout white_back_btn;
    private TextView mTvDianzanPrice;
    private TextView mTvWanbolvPrice;
    private TextView mTvZhuanfaPrice;
    private TextView mTvPinglunPrice;
    private TextView mTvFensiPrice;


    /**
     * These are the unit prices from the server. They stay 0 until get_task_price gets a code 200
     * reply, so any total worked out before then is 0.
     */
    int mDianzanPrice=0;
    int mWanbolvPrice=0;
    int mZhuanfaPrice=0;
    int mFensiPrice=0;
    int mPinglunPrice=0;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_edit_ad,null,false);


        white_back_btn= (LinearLayout) v.findViewById(R.id.white_back_btn);
        // This fragment hides the layout's back button.
        white_back_btn.setVisibility(View.GONE);
        intro_detail_btn =  (ImageView) v.findViewById(R.id.intro_detail_btn);
        tv_pay_fee = (TextView) v.findViewById(R.id.tv_pay_fee);
        loading_view = (AVLoadingIndicatorView) v.findViewById(R.id.edit_loading_view);
        mEdTaskName=(EditText) v.findViewById(R.id.ed_task_name);
        mEdAdLink=(EditText) v.findViewById(R.id.ed_ad_link);
        mEdWanbolvCount=(EditText) v.findViewById(R.id.ed_wanbolv_count);
        mEdDianzanCount=(EditText) v.findViewById(R.id.ed_dianzan_count);
        mEdPinglunCount=(EditText) v.findViewById(R.id.ed_pinglun_count);
        mEdZhuanfaCount=(EditText) v.findViewById(R.id.ed_zhuanfa_count);
        mEdFensiCount=(EditText) v.findViewById(R.id.ed_fensi_count);
        mTvDianzanPrice = (TextView) v.findViewById(R.id.tv_dianzan_price);
        mTvWanbolvPrice = (TextView) v.findViewById(R.id.tv_wanbolv_price);
        mTvZhuanfaPrice = (TextView) v.findViewById(R.id.tv_zhuanfa_price);
        mTvPinglunPrice = (TextView) v.findViewById(R.id.tv_pinglun_price);
        mTvFensiPrice = (TextView) v.findViewById(R.id.tv_fensi_price);




        tip_btn =  (ImageView) v.findViewById(R.id.tip_btn);

        // The tip dialog only shows notes. Its OK handler is empty, so the button just closes the
        // dialog.
        tip_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage("注：\n" +
                                "1：本平台所有任务均由真实账号完成，会出现少量逃粉掉赞的现象，如介意请慎拍！\n" +
                                "\n"+
                                "2：根据抖音算法机制，平台会给小部分用户进行任务的二次推送，用户第二次完成任务后，有助于提高您账号的权重！"
                                )
                        .setIcon(R.mipmap.ic_launcher)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })

                        .create()
                        .show();
            }
        });


        // Hides the hint while the field has focus; the hint is kept in the tag meanwhile
        View.OnFocusChangeListener onHasFocusListener = new View.OnFocusChangeListener() {
            // The gain branch stores the hint in the tag, and the loss branch reads it back. This
            // depends on each field gaining focus before it loses it, and on the tag of these
            // fields not being used for anything else.
            public void onFocusChange(View v, boolean hasFocus) {
                EditText editText = (EditText) v;
                if(!hasFocus){

                    editText.setHint(editText.getTag().toString());
                }else{
                    editText.setTag(editText.getHint().toString());
                    editText.setHint("");
                }
            }
        };

        // All five count fields share this one watcher. onTextChanged rebuilds the whole total
        // from every field, so it does not matter which field fired.
        TextWatcher watcher = new TextWatcher(){


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                cal_price();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };



        // Only the count fields affect the price, so name and link edits do not trigger a
        // recompute.
        mEdWanbolvCount.addTextChangedListener(watcher);
        mEdDianzanCount.addTextChangedListener(watcher);
        mEdPinglunCount.addTextChangedListener(watcher);
        mEdZhuanfaCount.addTextChangedListener(watcher);
        mEdFensiCount.addTextChangedListener(watcher);


            mEdWanbolvCount.setOnFocusChangeListener(onHasFocusListener);
            mEdDianzanCount.setOnFocusChangeListener(onHasFocusListener);
            mEdPinglunCount.setOnFocusChangeListener(onHasFocusListener);
            mEdZhuanfaCount.setOnFocusChangeListener(onHasFocusListener);
            mEdFensiCount.setOnFocusChangeListener(onHasFocusListener);


            ((LinearLayout) v.findViewById(R.id.pay_btn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // A JSONException while building the request body is only printed, and no
                    // request is sent.
                    try {
                        add_task();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });


            intro_detail_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent i=new Intent(MyApplication.getContext(), IntrolActivity.class);
                    startActivity(i);


                }
            });



        // This is the first price load. It must run after loading_view is found above, because
        // get_task_price calls loading_view.show() straight away.
        try {
            get_task_price();
        } catch (JSONException e) {
            e.printStackTrace();
        }



        return v;

    }


    /**
     * onHiddenChanged runs on show and hide transactions but not on the first display, which is
     * why onCreateView also loads prices. Loading again whenever the fragment becomes visible
     * keeps the shown unit prices and total in step with the server.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden){
            try {
                get_task_price();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts matter_type 1 with the auth token. On code 200 it reads the comment, view, trans,
     * focus and like prices from data; fastjson's getIntValue gives 0 for a missing key. Any other
     * code shows the reply's msg as a toast. A network error only hides the loading view.
     */
    private void get_task_price() throws JSONException {
        JSONObject params = new JSONObject();
        params.put("matter_type",1);

        loading_view.show();


        AndroidNetworking.post("https://api.adtask.example/v2/trade/item/price")
                .addHeaders("Authorization",StringUtils.getToken(true))
                .addJSONObjectBody(params)
                .setTag("get_task_price")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.d("get_task_price",response.toString());
                        loading_view.hide();

                        // The org.json reply is reparsed into a fastjson object so that
                        // getIntValue and getJSONObject can be used on it.
                        com.alibaba.fastjson.JSONObject resjson = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
                        if (resjson.getIntValue("code")== 200){

                            com.alibaba.fastjson.JSONObject data = resjson.getJSONObject("data");
                            mPinglunPrice=data.getIntValue("comment");
                            mWanbolvPrice=data.getIntValue("view");
                            mZhuanfaPrice=data.getIntValue("trans");
                            mFensiPrice=data.getIntValue("focus");
                            mDianzanPrice=data.getIntValue("like");


                            mTvDianzanPrice.setText("单价："+ StringUtils.priceText(mDianzanPrice)+"/个");
                            mTvWanbolvPrice.setText("单价："+ StringUtils.priceText(mWanbolvPrice)+"/个");
                            mTvPinglunPrice.setText("单价："+ StringUtils.priceText(mPinglunPrice)+"/个");
                            mTvZhuanfaPrice.setText("单价："+ StringUtils.priceText(mZhuanfaPrice)+"/个");
                            mTvFensiPrice.setText("单价："+ StringUtils.priceText(mFensiPrice)+"/个");


                            // Counts typed before the prices arrived were priced at 0. This
                            // recompute applies the new prices to them.
                            cal_price();

                        }else{
                            ToastUtil.show(MyApplication.getContext(),resjson.getString("msg"));
                        }
                    }
                    @Override
                    public void onError(ANError anError) {
                        loading_view.hide();
                    }
                });

    }

    /**
     * Sums count × unit price over the non-empty fields and shows the result through
     * StringUtils.priceText. For example, likes "10" at price 5 and comments "2" at price 20, with
     * the rest empty, give 50 + 40 = 90. If every field is empty, the total shown is priceText(0).
     */
    private void cal_price() {
        int total_price=0;
        if (!TextUtils.isEmpty(mEdDianzanCount.getText().toString())){
            total_price+=Integer.parseInt(mEdDianzanCount.getText().toString())*mDianzanPrice;
        }
        if (!TextUtils.isEmpty(mEdPinglunCount.getText().toString())){
            total_price+=Integer.parseInt(mEdPinglunCount.getText().toString())*mPinglunPrice;
        }
        if (!TextUtils.isEmpty(mEdZhuanfaCount.getText().toString())){
            total_price+=Integer.parseInt(mEdZhuanfaCount.getText().toString())*mZhuanfaPrice;
        }
        if (!TextUtils.isEmpty(mEdFensiCount.getText().toString())){
            total_price+=Integer.parseInt(mEdFensiCount.getText().toString())*mFensiPrice;
        }
        if (!TextUtils.isEmpty(mEdWanbolvCount.getText().toString())){
            total_price+=Integer.parseInt(mEdWanbolvCount.getText().toString())*mWanbolvPrice;
        }
        tv_pay_fee.setText(StringUtils.priceText(total_price));
    }


    /**
     * Checks run in a fixed order: name, link, then view, like, comment, trans and fans counts,
     * then the "at least one" rule. The first failing check shows a toast and returns before any
     * request is built. Only when every check passes is the body posted to the create endpoint.
     */
    private void add_task() throws JSONException {

        String taskname=mEdTaskName.getText().toString();
        String ad_link = mEdAdLink.getText().toString();
        String wanbolv_count = mEdWanbolvCount.getText().toString();
        String dianzan_count = mEdDianzanCount.getText().toString();
        String pinglun_count = mEdPinglunCount.getText().toString();
        String zhuanfa_count = mEdZhuanfaCount.getText().toString();
        String fensi_count= mEdFensiCount.getText().toString();

        if(TextUtils.isEmpty(taskname)){
            ToastUtil.show(MyApplication.getContext(),"请输入任务名称");
            return;
        }

        if(TextUtils.isEmpty(ad_link)){
            ToastUtil.show(MyApplication.getContext(),"请输入广告链接");
            return;
        }

        // Number of task count fields left empty
        int emptyCount=0;
        // For example, if view is empty and like is "2000", emptyCount becomes 1, then the like
        // check shows the limit toast and returns. The later fields are never checked.
        if (TextUtils.isEmpty(wanbolv_count)){

            emptyCount++;

        }else{
            if (Integer.parseInt(wanbolv_count)>1500){
                ToastUtil.show(MyApplication.getContext(),"根据您当前的视频判断，投放数量单次最高为1500，多次投放郊果更佳，感谢您对日进斗米的支持！");
                return;
            }
        }

        if (TextUtils.isEmpty(dianzan_count)){

            emptyCount++;

        }else{
            if (Integer.parseInt(dianzan_count)>1500){
                ToastUtil.show(MyApplication.getContext(),"根据您当前的视频判断，投放数量单次最高为1500，多次投放郊果更佳，感谢您对日进斗米的支持！");
                return;
            }
        }


        if (TextUtils.isEmpty(pinglun_count)){

            emptyCount++;

        }else{
            if (Integer.parseInt(pinglun_count)>1500){
                ToastUtil.show(MyApplication.getContext(),"根据您当前的视频判断，投放数量单次最高为1500，多次投放郊果更佳，感谢您对日进斗米的支持！");
                return;
            }
        }


        if (TextUtils.isEmpty(zhuanfa_count)){

            emptyCount++;

        }else{

            if (Integer.parseInt(zhuanfa_count)>1500){
                ToastUtil.show(MyApplication.getContext(),"根据您当前的视频判断，投放数量单次最高为1500，多次投放郊果更佳，感谢您对日进斗米的支持！");
                return;
            }
        }


        if (TextUtils.isEmpty(fensi_count)){

            emptyCount++;

        }else{
            if (Integer.parseInt(fensi_count)>1500){
                ToastUtil.show(MyApplication.getContext(),"根据您当前的视频判断，投放数量单次最高为1500，多次投放郊果更佳，感谢您对日进斗米的支持！");
                return;
            }
        }

        // All five fields empty gives 5, so the task is refused. One filled field such as "300"
        // gives 4, and the task goes ahead.
        if(emptyCount==5){
            ToastUtil.show(MyApplication.getContext(),"至少选择一种任务");
            return;
        }

        JSONObject params = new JSONObject();

        params.put("name",taskname);
        // Integer division turns milliseconds into whole seconds; for example, 123456789 ms
        // becomes 123456.
        params.put("start_time",new Date().getTime()/1000);



        com.alibaba.fastjson.JSONObject matter = new com.alibaba.fastjson.JSONObject();
        matter.put("name",taskname);
        matter.put("type",1);

        com.alibaba.fastjson.JSONObject config = new com.alibaba.fastjson.JSONObject();
        config.put("url",ad_link);
        // The link is stored under matter.config as JSON text, a string, not as a nested object.
        matter.put("config",config.toJSONString());

        params.put("matter",matter);




        com.alibaba.fastjson.JSONObject task_config = new com.alibaba.fastjson.JSONObject();
        // An empty field is sent as the Integer 0. A filled field is sent as the typed string
        // itself, so each count value is either a number or a string, depending on input.
        task_config.put("view_num",TextUtils.isEmpty(wanbolv_count)?0:wanbolv_count);
        task_config.put("focus_num",TextUtils.isEmpty(fensi_count)?0:fensi_count);
        task_config.put("like_num",TextUtils.isEmpty(dianzan_count)?0:dianzan_count);
        task_config.put("trans_num",TextUtils.isEmpty(zhuanfa_count)?0:zhuanfa_count);
        task_config.put("comment_num",TextUtils.isEmpty(pinglun_count)?0:pinglun_count);

        params.put("config",task_config);
        Log.d("jdoe",params.toString());



        loading_view.show();


        AndroidNetworking.post("https://api.adtask.example/v1/trade/create")
                .addHeaders("Authorization",StringUtils.getToken(true))
                .addJSONObjectBody(params)
                .setTag("EditAd")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.d("editAd",response.toString());
                        loading_view.hide();
                        com.alibaba.fastjson.JSONObject resjson = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
                        // The success toast appears as soon as wxPay is called. It does not wait
                        // for any payment result.
                        if (resjson.getIntValue("code")== 200){

                            com.alibaba.fastjson.JSONObject data = resjson.getJSONObject("data");
                            com.alibaba.fastjson.JSONObject wxpay_params = data.getJSONObject("wxpay_params");
                            WXUtils.wxPay(wxpay_params,null);
                            ToastUtil.show(MyApplication.getContext(),"发布成功");

                        }else{
                            ToastUtil.show(MyApplication.getContext(),resjson.getString("msg"));
                        }

                    }
                    @Override
                    public void onError(ANError anError) {
                        // A network error only hides the loading view; the user gets no message.
                        loading_view.hide();
                    }
                });



    }






}
