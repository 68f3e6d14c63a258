/*
 * Lets a logged-in user create a paid promotion task for an ad link. onCreate requires a stored
 * access token, takes an optional pid from the launching URI, wires the five count fields to a
 * live total and fetches unit prices from the server. cal_price multiplies each non-empty count by
 * the unit price loaded by get_task_price and shows the sum, so totals stay zero until that
 * request succeeds. The pay button runs add_task, which validates input and needs target users
 * chosen through ChooseUserActivity and returned in onActivityResult. It then posts the task and
 * hands the returned payment parameters to WXUtils.wxPay, while the pid travels from onCreate to
 * add_task through SPUtil rather than a field.
 */
package www.yijiayouyun.com.yjyybgproject2.Activity;

import android.content.Intent;
import android.graphics.Color;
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

import java.util.ArrayList;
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

public class AdminEditAdActivity extends BaseActivity {
	private TextView tv_pay_fee;
	private LinearLayout white_back_btn;
	private ImageView intro_detail_btn;

	private AVLoadingIndicatorView loading_view;
	private EditText mEdTaskName, mEdAdLink, mEdWanbolvCount, mEdDianzanCount, mEdPinglunCount, mEdZhuanfaCount, mEdFensiCount;
	private TextView mTvDianzanPrice, mTvWanbolvPrice, mTvZhuanfaPrice,mTvFensiPrice, mTvPinglunPrice;
	private TextView go_choose_user;
	/**
	 * Unit price per item for each task kind, filled by get_task_price from the data keys like,
	 * view, trans, focus and comment; all stay 0 until that response arrives, so cal_price shows a
	 * zero total before then.
	 */
	int mDianzanPrice = 0;
	int mWanbolvPrice = 0;
	int mZhuanfaPrice = 0;
	int mFensiPrice = 0;
	int mPinglunPrice = 0;
	/**
	 * Referrer id parsed from the launching URI; it is also written to SPUtil under pid, and
	 * add_task reads that stored copy, not this field.
	 */
	private int mPid = 0;
	/**
	 * Target selection from ChooseUserActivity; -1 and null mean nothing chosen yet, and add_task
	 * refuses to submit in that state, while supply_to_uids is sent only when supply_to is greater
	 * than 0.
	 */
	int supply_to = -1;
	ArrayList<Integer> supply_to_uids = null;

	/**
	 * Sums count times unit price over the five fields, skipping empty ones, and shows the result
	 * through StringUtils.priceText. Example: 100 likes at a unit price of 5 plus 20 comments at
	 * 10 gives 500 + 200 = 700 before formatting. Runs on every text change and again once prices
	 * load.
	 */
	private void cal_price() {
		int all_price = 0;
		int new_price;
		if (!TextUtils.isEmpty(mEdDianzanCount.getText().toString())) {
			new_price = Integer.parseInt(mEdDianzanCount.getText().toString()) * mDianzanPrice;
			all_price = all_price + new_price;
		}

		if (!TextUtils.isEmpty(mEdPinglunCount.getText().toString())) {
			new_price = Integer.parseInt(mEdPinglunCount.getText().toString()) * mPinglunPrice;
			all_price = all_price + new_price;
		}

		if (!TextUtils.isEmpty(mEdZhuanfaCount.getText().toString())) {
			new_price = Integer.parseInt(mEdZhuanfaCount.getText().toString()) * mZhuanfaPrice;
			all_price = all_price + new_price;
		}

		if (!TextUtils.isEmpty(mEdFensiCount.getText().toString())) {
			new_price = Integer.parseInt(mEdFensiCount.getText().toString()) * mFensiPrice;
			all_price = all_price + new_price;
		}

		if (!TextUtils.isEmpty(mEdWanbolvCount.getText().toString())) {
			new_price = Integer.parseInt(mEdWanbolvCount.getText().toString()) * mWanbolvPrice;
			all_price = all_price + new_price;
		}

		String formatPrice = StringUtils.priceText(all_price);
		tv_pay_fee.setText(formatPrice);
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		setContentView(R.layout.activity_edit_ad);
		super.onCreate(savedInstanceState);

		// Without a stored token the user is sent to LoginActivity and this screen closes before
		// any view is bound or request made.
		String token = SPUtil.getString("access_token", "", AdminEditAdActivity.this);//获取本地token
		if (TextUtils.isEmpty(token)) {
			Intent intent = new Intent(AdminEditAdActivity.this, LoginActivity.class);
			startActivity(intent);
			finish();
			return;
		}

		// A URI ending in ?pid=12 stores 12 both in mPid and in shared preferences, where it stays
		// until a successful create removes it.
		Uri data = getIntent().getData();
		if (null != data) {
			String pid = data.getQueryParameter("pid");
			if (null != pid) {
				mPid = Integer.parseInt(pid);
				SPUtil.putString("pid", "" + mPid, MyApplication.getContext());
			}
		}

		go_choose_user = findViewById(R.id.go_choose_user);
		white_back_btn = findViewById(R.id.white_back_btn);
		intro_detail_btn = findViewById(R.id.intro_detail_btn);
		tv_pay_fee = findViewById(R.id.tv_pay_fee);
		loading_view = findViewById(R.id.edit_loading_view);
		mEdTaskName = findViewById(R.id.ed_task_name);
		mEdAdLink = findViewById(R.id.ed_ad_link);
		mEdWanbolvCount = findViewById(R.id.ed_wanbolv_count);
		mEdDianzanCount = findViewById(R.id.ed_dianzan_count);
		mEdPinglunCount = findViewById(R.id.ed_pinglun_count);
		mEdZhuanfaCount = findViewById(R.id.ed_zhuanfa_count);
		mEdFensiCount = findViewById(R.id.ed_fensi_count);
		mTvDianzanPrice = findViewById(R.id.tv_dianzan_price);
		mTvWanbolvPrice = findViewById(R.id.tv_wanbolv_price);
		mTvZhuanfaPrice = findViewById(R.id.tv_zhuanfa_price);
		mTvPinglunPrice = findViewById(R.id.tv_pinglun_price);
		mTvFensiPrice = findViewById(R.id.tv_fensi_price);

		go_choose_user.setVisibility(View.VISIBLE);
		go_choose_user.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyApplication.getContext(), ChooseUserActivity.class);
				// Request code 888 is matched in onActivityResult to read the chosen users.
				startActivityForResult(intent, 888);
			}
		});

		// Clears a count field's hint while it has focus and restores it on blur; the hint is
		// parked in the view's tag, so these fields' tags must not be used for anything else, and
		// the blur branch depends on an earlier focus having set the tag.
		View.OnFocusChangeListener ofc =new View.OnFocusChangeListener(){
			public void onFocusChange(View v, boolean hasFocus) {
				EditText ed = (EditText) v;
				if(!hasFocus) {
					// 失去焦点时恢复默认提示语
					ed.setHint(ed.getTag().toString());
				}else {
					// 获取焦点时保存提示语，清空输入框提示
					ed.setTag(ed.getHint().toString());
					ed.setHint("");
				}
			}
		};

		// One shared watcher recomputes the whole total on any count edit; it does not need to
		// know which field changed.
		TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				cal_price();
			}
			@Override
			public void afterTextChanged(Editable editable) { }
		};

		mEdWanbolvCount.addTextChangedListener(textWatcher);
		mEdDianzanCount.addTextChangedListener(textWatcher);
		mEdPinglunCount.addTextChangedListener(textWatcher);
		mEdZhuanfaCount.addTextChangedListener(textWatcher);
		mEdFensiCount.addTextChangedListener(textWatcher);

		mEdWanbolvCount.setOnFocusChangeListener(ofc);
		mEdDianzanCount.setOnFocusChangeListener(ofc);
		mEdPinglunCount.setOnFocusChangeListener(ofc);
		mEdZhuanfaCount.setOnFocusChangeListener(ofc);
		mEdFensiCount.setOnFocusChangeListener(ofc);

		LinearLayout pay_btn = findViewById(R.id.pay_btn);
		pay_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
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
				Intent intent = new Intent(MyApplication.getContext(), IntrolActivity.class);
				startActivity(intent);
			}
		});

		white_back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		try {
			// Unit prices are fetched once each time the screen is created.
			get_task_price();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts matter_type 1 to the price endpoint with the user token and shows the spinner until a
	 * reply. On code 200 it stores the five unit prices, shows each as a per-item label and
	 * recomputes the total; any other code shows the server's msg. A network error only hides the
	 * spinner, so prices keep their earlier values.
	 */
	private void get_task_price() throws JSONException {
		JSONObject requestJSON = new JSONObject();
		requestJSON.put("matter_type", 1);

		loading_view.show();
		AndroidNetworking.post("https://user.service.example/v2/trade/item/price")
				.addHeaders("Authorization", StringUtils.getToken(true))
				.addJSONObjectBody(requestJSON)
				.setTag("get_task_price")
				.setPriority(Priority.MEDIUM)
				.build()
				.getAsJSONObject(new JSONObjectRequestListener() {
					@Override
					public void onResponse(JSONObject response) {
						Log.d("get_task_price", response.toString());
						loading_view.hide();
						// The org.json reply is parsed again as a fastjson object, whose
						// getIntValue yields 0 for a missing key, so an absent price reads as 0.
						com.alibaba.fastjson.JSONObject responseJSON = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
						if (responseJSON.getIntValue("code") == 200) {
							com.alibaba.fastjson.JSONObject dataObj = responseJSON.getJSONObject("data");
							mPinglunPrice = dataObj.getIntValue("comment");
							mWanbolvPrice = dataObj.getIntValue("view");
							mZhuanfaPrice = dataObj.getIntValue("trans");
							mFensiPrice = dataObj.getIntValue("focus");
							mDianzanPrice = dataObj.getIntValue("like");

							mTvDianzanPrice.setText("单价：" + StringUtils.priceText(mDianzanPrice) + "/个");
							mTvWanbolvPrice.setText("单价：" + StringUtils.priceText(mWanbolvPrice) + "/个");
							mTvPinglunPrice.setText("单价：" + StringUtils.priceText(mPinglunPrice) + "/个");
							mTvZhuanfaPrice.setText("单价：" + StringUtils.priceText(mZhuanfaPrice) + "/个");
							mTvFensiPrice.setText("单价：" + StringUtils.priceText(mFensiPrice) + "/个");
							cal_price();
						} else {
							ToastUtil.show(MyApplication.getContext(), responseJSON.getString("msg"));
						}
					}

					@Override
					public void onError(ANError anError) {
						loading_view.hide();
					}
				});
	}

	/**
	 * Checks run in order: name, link, each count against the 1500 cap, at least one non-empty
	 * count, then the chosen users; the first failure shows a toast and returns before any
	 * request. Counts are sent as the raw field strings, empty ones included.
	 */
	private void add_task() throws JSONException {
		String taskName = mEdTaskName.getText().toString();
		String adLink = mEdAdLink.getText().toString();
		String wanbolvCount = mEdWanbolvCount.getText().toString();
		String dianzanCount = mEdDianzanCount.getText().toString();
		String pinglunCount = mEdPinglunCount.getText().toString();
		String zhuanfaCount = mEdZhuanfaCount.getText().toString();
		String fensiCount = mEdFensiCount.getText().toString();

		if (TextUtils.isEmpty(taskName)) {
			ToastUtil.show(MyApplication.getContext(), "请输入任务名称");
			return;
		}

		if (TextUtils.isEmpty(adLink)) {
			ToastUtil.show(MyApplication.getContext(), "请输入广告链接");
			return;
		}

		// Counts empty fields out of five, where 5 means no task kind was entered; a value of 1501
		// in any one field stops submission even when the others are valid.
		int emptyCount = 0;
		if (TextUtils.isEmpty(wanbolvCount)) {
			emptyCount++;
		} else {
			if (Integer.parseInt(wanbolvCount) > 1500) {
				ToastUtil.show(MyApplication.getContext(), "根据您当前的视频判断，投放数量单次最高为1500，多次投放郊果更佳，感谢您对日进斗米的支持！");
				return;
			}
		}

		if (TextUtils.isEmpty(dianzanCount)) {
			emptyCount++;
		} else {
			if (Integer.parseInt(dianzanCount) > 1500) {
				ToastUtil.show(MyApplication.getContext(), "根据您当前的视频判断，投放数量单次最高为1500，多次投放郊果更佳，感谢您对日进斗米的支持！");
				return;
			}
		}

		if (TextUtils.isEmpty(pinglunCount)) {
			emptyCount++;
		} else {
			if (Integer.parseInt(pinglunCount) > 1500) {
				ToastUtil.show(MyApplication.getContext(), "根据您当前的视频判断，投放数量单次最高为1500，多次投放郊果更佳，感谢您对日进斗米的支持！");
				return;
			}
		}

		if (TextUtils.isEmpty(zhuanfaCount)) {
			emptyCount++;
		} else {
			if (Integer.parseInt(zhuanfaCount) > 1500) {
				ToastUtil.show(MyApplication.getContext(), "根据您当前的视频判断，投放数量单次最高为1500，多次投放郊果更佳，感谢您对日进斗米的支持！");
				return;
			}
		}

		if (TextUtils.isEmpty(fensiCount)) {
			emptyCount++;
		} else {
			if (Integer.parseInt(fensiCount) > 1500) {
				ToastUtil.show(MyApplication.getContext(), "根据您当前的视频判断，投放数量单次最高为1500，多次投放郊果更佳，感谢您对日进斗米的支持！");
				return;
			}
		}

		if (emptyCount == 5) {
			ToastUtil.show(MyApplication.getContext(), "至少选择一种任务");
			return;
		}

		JSONObject requestJSON = new JSONObject();
		requestJSON.put("name", taskName);
		// start_time is the current time in whole seconds since the epoch.
		requestJSON.put("start_time", new Date().getTime() / 1000);

		// The stored pid defaults to 0 when absent, and 0 means no pull_uid key is sent.
		String pid = SPUtil.getString("pid", "0", MyApplication.getContext());
		if (0 != Integer.parseInt(pid)) {
			requestJSON.put("pull_uid", Integer.parseInt(pid));
		}

		com.alibaba.fastjson.JSONObject matterObj = new com.alibaba.fastjson.JSONObject();
		matterObj.put("name", taskName);
		matterObj.put("type", 1);

		com.alibaba.fastjson.JSONObject configObj = new com.alibaba.fastjson.JSONObject();
		configObj.put("url", adLink);
		// The url sits in config as a JSON string, not as a nested object.
		matterObj.put("config", configObj.toJSONString());
		requestJSON.put("matter", matterObj);

		com.alibaba.fastjson.JSONObject jsonObject = new com.alibaba.fastjson.JSONObject();
		jsonObject.put("view_num", wanbolvCount);
		jsonObject.put("focus_num", fensiCount);
		jsonObject.put("like_num", dianzanCount);
		jsonObject.put("trans_num", zhuanfaCount);
		jsonObject.put("comment_num", pinglunCount);
		requestJSON.put("config", jsonObject);

		// This check runs after the payload is built but before any request, so a missing user
		// choice still blocks submission.
		if (-1 == supply_to || null == supply_to_uids) {
			ToastUtil.show(MyApplication.getContext(), "未指定用户");
			return;
		}

		requestJSON.put("supply_to", supply_to);
		if (supply_to > 0)
			requestJSON.put("supply_to_uids", supply_to_uids);
		Log.d("dev_tester", requestJSON.toString());

		loading_view.show();
		AndroidNetworking.post("https://user.service.example/v1/trade/create")
				.addHeaders("Authorization", StringUtils.getToken(true))
				.addJSONObjectBody(requestJSON)
				.setTag("EditAd")
				.setPriority(Priority.MEDIUM)
				.build()
				.getAsJSONObject(new JSONObjectRequestListener() {
					@Override
					public void onResponse(JSONObject response) {
						Log.d("editAd", response.toString());
						loading_view.hide();
						com.alibaba.fastjson.JSONObject responseJSON = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(response.toString());
						if (responseJSON.getIntValue("code") == 200) {
							com.alibaba.fastjson.JSONObject dataObj = responseJSON.getJSONObject("data");
							// On success the payment parameters go to WXUtils.wxPay and the stored
							// pid is removed, after which the next add_task reads the default 0
							// and sends no pull_uid.
							WXUtils.wxPay(dataObj.getJSONObject("wxpay_params"), null);
							SPUtil.remove("pid", MyApplication.getContext());
						} else {
							ToastUtil.show(MyApplication.getContext(), responseJSON.getString("msg"));
						}
					}

					@Override
					public void onError(ANError anError) {
						loading_view.hide();
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results for request code 888 with resultCode 0 are read; the two fields are
		// overwritten even when the extras are absent, but the button label changes only when both
		// supply_to and the uid list are present.
		if (resultCode == 0 && requestCode == 888) {
			if (data != null) {
				supply_to = data.getIntExtra("supply_to", -1);
				supply_to_uids = data.getIntegerArrayListExtra("supply_to_uids");
				if (-1 != supply_to && null != supply_to_uids) {
					go_choose_user.setText("已选择用户");
					go_choose_user.setTextColor(Color.RED);
				}
			}
		}
	}
}
