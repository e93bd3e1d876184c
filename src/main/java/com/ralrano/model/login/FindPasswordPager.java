/*
 * Runs a two-step password recovery screen. Step one, postGetPasswdStep1 from the get-code button,
 * posts account and domain to request a verification code; its reply may replace method and
 * address. Those two values choose the label and final-dialog texts. Step two, postGetPasswdStep2
 * from the confirm text, posts the typed code and on success shows a dialog that closes the
 * screen. The get-code button's resend countdown comes from GetPasswdCountDownService, which this
 * activity observes through update: it registers in bindView, onResume and after step one, and
 * unregisters in onDestroy.
 */
package com.ralrano.model.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.homeinns.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.services.GetPasswdCountDownService;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.appmsg.AppMsg;
import ralrano.core.appmsg.MsgHelper;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSCustom1BDialog;
import ralrano.core.component.MPSWaitDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class FindPasswordPager extends BaseActivity implements
		View.OnClickListener, Observer {
	public static final String TAG = FindPasswordPager.class.getSimpleName();
	private EditText maskEdt;
	private TextView confirmBtnTv, receivedLable;
	private ImageView backImv;
	private Button getMaskBtn;
	/**
	 * method and address start from the launching intent and are overwritten by step one's success
	 * response; account and domain come only from the intent and feed step one.
	 */
	private String address, account, domain;
	private int method;
	/**
	 * Read from the ishomeinns extra; when true, bindView starts the countdown service as soon as
	 * the screen opens.
	 */
	private boolean mIsHomeinns;
	private LinearLayout titleLay;
	private VolleyRequestHelper mRequestHelper;
	private MPSWaitDialog mDialog;
	private RelativeLayout mTitleLayout;
	private RelativeLayout mRootLayout;

	/**
	 * CountDownTimer that writes the remaining time on the get-code button and restores the button
	 * on finish.
	 */
	class ObtainVerifyCodeTimer extends CountDownTimer {
		private long hours, minutes, seconds;

		public ObtainVerifyCodeTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Splits the remaining millis into hours, minutes and seconds, but the button shows
			// only the seconds part: 65000 ms gives 0 h, 1 min, 5 s and the text "5S".
			hours = millisUntilFinished / (1000 * 3600);
			minutes = (millisUntilFinished - hours * 1000 * 3600)
					/ (1000 * 60);
			seconds = (millisUntilFinished - hours * 1000 * 3600 - minutes
					* 1000 * 60)
					/ 1000;

			getMaskBtn.setText(seconds + "S");
			getMaskBtn.setBackgroundColor(Color.parseColor("#9AB0BE"));
			getMaskBtn.setTextColor(Color.parseColor("#E8E6E7"));
		}

		@Override
		public void onFinish() {
			getMaskBtn.setText(R.string.quick_ex_get_mask);
			getMaskBtn.setBackgroundColor(Color.WHITE);
			getMaskBtn.setTextColor(Color.parseColor("#F42A43"));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set after super.onCreate but before setContentView, so the inflated layout uses the
		// login theme.
		this.setTheme(AppConfig.getConfig().getLoginThemeResId());
		setContentView(R.layout.v4_activity_get_passwd);
		initViews();
		// Order matters: initViews finds the views, init reads the intent and builds the dialog,
		// and bindView then uses both.
		init();
		bindView();
	}

	private void initViews() {

		backImv = (ImageView) findViewById(R.id.title_back);
		maskEdt = (EditText) findViewById(R.id.passwd_mask_code_edt);
		confirmBtnTv = (TextView) findViewById(R.id.passwd_confirm_btn);
		getMaskBtn = (Button) findViewById(R.id.get_mask_btn);
		receivedLable = (TextView) findViewById(R.id.receive_lable);
		titleLay = (LinearLayout) findViewById(R.id.passwd_title_lay);
		mTitleLayout = (RelativeLayout) findViewById(R.id.title_bar);
		mRootLayout = (RelativeLayout) findViewById(R.id.root_layout);
		
		// The HOMEINNS_PACKAGE build restyles the background, title bar and text colours; other
		// builds only set the get-code button text.
		if(AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE))
		{
			mRootLayout.setBackgroundResource(R.drawable.login_bg_homeinns_nologo);
			mTitleLayout.setBackgroundColor(Color.parseColor("#4d818080"));
			
			maskEdt.setTextColor(Color.parseColor("#949296"));
			maskEdt.setHintTextColor(Color.parseColor("#949296"));
			receivedLable.setTextColor(Color.parseColor("#949296"));
			confirmBtnTv.setBackgroundColor(Color.parseColor("#d6000f"));
			confirmBtnTv.setTextColor(Color.WHITE);			
		}
		else
		{
			getMaskBtn.setText(R.string.quick_ex_get_mask);
		}
	}

	private void init() {
		Intent intent = getIntent();

		// method defaults to 1 when the extra is missing, which selects the
		// passwd_input_mask_title1 label.
		method = intent.getIntExtra("method", 1);
		address = intent.getStringExtra("address");
		account = intent.getStringExtra("account");
		domain = intent.getStringExtra("domain");
		mIsHomeinns = intent.getBooleanExtra("ishomeinns", false);
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		mDialog = new MPSWaitDialog(this, R.string.aq_wait_msg, true,
				new MPSWaitDialog.OnDialogCancelListener() {
					@Override
					public void onCancel() {
						mRequestHelper.cancelRequest();
					}
				});
	}

	private void bindView() {

		// A method other than 1 or 2 leaves the label's layout text unchanged.
		if (method == 1)
			receivedLable.setText(getString(R.string.passwd_input_mask_title1)
					+ address);
		else if (method == 2)
			receivedLable.setText(getString(R.string.passwd_input_mask_title)
					+ address);

		getMaskBtn.setOnClickListener(this);
		confirmBtnTv.setOnClickListener(this);
		backImv.setOnClickListener(this);

		if (mIsHomeinns) {
			// 开启计数服务
			Intent intent = new Intent(this, GetPasswdCountDownService.class);
			intent.setFlags(5);
			startService(intent);
			GetPasswdCountDownService.addObserver(this);
		}

	}

	@Override
	public void onClick(View v) {
		// Rapid repeat taps on any of the three views are ignored.
		if (GKUtils.isFastDoubleClick()) {
			return;
		}
		if (v == backImv) {
			this.finish();
			overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s,
					R.anim.v4_anim_right_out_3s);
		} else if (v == confirmBtnTv) {
			if (checkInput()) {
				postGetPasswdStep2(this);
			}
		} else if (v == getMaskBtn) {

			// A new code is requested only while no countdown is running. The service starts
			// before the request is sent, whatever the request's outcome.
			if (!GetPasswdCountDownService.isCountDowning) {
				// 开启计数服务
				Intent intent = new Intent(this, GetPasswdCountDownService.class);
				intent.setFlags(5);
				startService(intent);

				postGetPasswdStep1(this);
			}
		}
	}

	/**
	 * 获取找回密码信息
	 * 
	 * @param context
	 */
	private void postGetPasswdStep1(final Context context) {
		if (GeneralTools.isNetworkConnected()) {
			// Dismissing first avoids stacking a second show on a dialog that is already visible.
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
			mDialog.show();
			Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					Log.v("dev2", "get_passwd_setinfo:" + response);
					// A non-null reply shows the title area, restarts the countdown service,
					// registers this activity as observer and then reads the result code. The
					// dialog closes either way.
					if (response != null) {
						titleLay.setVisibility(View.VISIBLE);
						// 开启计数服务
						Intent intent = new Intent(context,
								GetPasswdCountDownService.class);
						intent.setFlags(5);
						startService(intent);
						GetPasswdCountDownService.addObserver(FindPasswordPager.this);
						dealNetDataStep1(response);
					}
					mDialog.dismiss();
				}
			};

			Response.ErrorListener error = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					mDialog.dismiss();
					// 401 and 403 go to the token-expiry flow and return early, so no toast
					// follows. A 400 shows passwd_unset_info, and any other error, or one without
					// an HTTP response, shows get_data_fail.
					if (null != error && null != error.networkResponse) {
						int statusCode = error.networkResponse.statusCode;
						if (401 == statusCode
								|| 403 == statusCode) {
							LogicUtils.getInstance()
									.showAlertAfterTokenExpired(FindPasswordPager.this);
							return;
						}
					}
					if(null != error && null != error.networkResponse && error.networkResponse.statusCode == 400)
					{
						Toast.makeText(context, getString(R.string.passwd_unset_info), Toast.LENGTH_SHORT)
								.show();						
					}
					else
					{
						Toast.makeText(context, getString(R.string.get_data_fail), Toast.LENGTH_SHORT)
								.show();
					}
				}
			};

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("account", account);
			params.put("domain", domain);
			// Step one always uses the v3 host's resetpasswd endpoint, which is also step two's
			// URL outside the HOMEINNS_PACKAGE build.
			String url = AppConfig.getHostV3() + "user/resetpasswd/";
			mRequestHelper.getJSONObject4PostWithJsonParam(
					url,
					params,
					180000,
					true, success, error);
		} else {
			MsgHelper.createSimpleMsg((Activity) context,
					R.string.common_network_disable, AppMsg.STYLE_ALERT)
					.show();
		}
	}

	protected void dealNetDataStep1(JSONObject response) {
		// optInt reads a missing code as 0, which takes the success branch. Codes other than
		// 40203, 40307 and 0 produce no message.
		int code = response.optInt("code");
		if(code == 40203)//账号错误
		{
			Toast.makeText(FindPasswordPager.this, R.string.account_error, Toast.LENGTH_SHORT)
					.show();
		}
		else if(code == 40307)//需联系管理员
		{
			MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(FindPasswordPager.this);
			builder.setTitle(R.string.dialog_general_title);
			builder.setMessage(R.string.passwd_call_admin);
			// The yes button only dismisses the dialog; the no button is given a null listener.
			builder.setOnPositiveClickListener(R.string.dialog_btn_yes, new MPSAlertInterface.PositiveClickListener(){
				@Override
				public void onPositiveClick(Dialog dialog) {
					dialog.dismiss();
				}
			});
			builder.setOnNegativeClickListener(R.string.dialog_btn_no, null);
			builder.create().show();
		}
		else if(code == 0)//返回成功
		{
			// On success, method and address are replaced with the server's values, so both the
			// label and step two's dialog use them.
			JSONObject detail = response.optJSONObject("detail");
			method = detail.optInt("method");
			address = detail.optString("address");
			if (method == 1)
				receivedLable.setText(getString(R.string.passwd_input_mask_title1)
						+ address);
			else if (method == 2)
				receivedLable.setText(getString(R.string.passwd_input_mask_title)
						+ address);
		}
	}

	/**
	 * Returns true only for a non-blank trimmed code; otherwise it shows quick_ex_input_mask and
	 * returns false, so no request is sent.
	 */
	private boolean checkInput() {
		boolean ret = false;
		String name = maskEdt.getText().toString().trim();
		if (!GeneralTools.isEmpty(name)) {
			ret = true;
		} else {
			Toast.makeText(this, R.string.quick_ex_input_mask,
					Toast.LENGTH_SHORT).show();
		}
		return ret;
	}

	private void postGetPasswdStep2(final Context context) {
		if (GeneralTools.isNetworkConnected()) {
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
			mDialog.show();
			Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						GeneralTools.dazhi("找回密码json-->" + response.toString());
						int code = response.optInt("code");
						if (code == 0) {
							// On code 0, the dialog's label names the delivery target from method
							// and address: 1 uses passwd_to_phone and any other value
							// passwd_to_mail. Its button text is passwd_back, coloured by a span
							// over the whole string, and the button finishes the activity.
							MPSCustom1BDialog.Builder builder = new MPSCustom1BDialog.Builder(
									context);
							View view = LayoutInflater.from(context).inflate(
									R.layout.v4_dialog_passwd_setok, null);
							TextView lable2 = (TextView) view
									.findViewById(R.id.passwd_lable2);
							if (method == 1) {
								lable2.setText(getString(R.string.passwd_to_phone)
										+ address);
							} else {
								lable2.setText(getString(R.string.passwd_to_mail)
										+ address);
							}

							builder.setCustomView(view);
							String txt = getString(R.string.passwd_back);
							SpannableStringBuilder builSpanStr = new SpannableStringBuilder();
							builSpanStr.append(txt);
							ForegroundColorSpan forSpan = new ForegroundColorSpan(
									Color.parseColor("#e70834"));
							builSpanStr.setSpan(forSpan, 0, txt.length(),
									SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
							builder.setOnPositiveClickListener(
									builSpanStr,
									new MPSAlertInterface.PositiveClickListener() {
										@Override
										public void onPositiveClick(
												Dialog dialog) {
											finish();
											overridePendingTransition(
													R.anim.v4_anim_zoomin_100p_3s,
													R.anim.v4_anim_right_out_3s);
										}

									});
							builder.create().show();
						} else if (code == 40308) {
							Toast.makeText(context, R.string.passwd_mask_cod_invalid,
									Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(context, getString(R.string.get_data_fail),
								Toast.LENGTH_SHORT).show();
					}
					mDialog.dismiss();
				}
			};

			Response.ErrorListener error = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// Unlike step one there is no 400 case: every error other than 401/403 shows
					// get_data_fail.
					mDialog.dismiss();
					if (null != error && null != error.networkResponse) {
						int statusCode = error.networkResponse.statusCode;
						if (401 == statusCode
								|| 403 == statusCode) {
							LogicUtils.getInstance()
									.showAlertAfterTokenExpired(FindPasswordPager.this);
							return;
						}
					}
					Toast.makeText(context, getString(R.string.get_data_fail),
							Toast.LENGTH_SHORT).show();
				}
			};

			Map<String, Object> params = new HashMap<String, Object>();
			// Only the trimmed verification code is sent; the endpoint depends on whether the
			// package is HOMEINNS_PACKAGE.
			params.put("code", maskEdt.getText().toString().trim());

			if(AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE))
			{
				String url = AppConfig.getCustomHost() + "user/homeinns/resetpassword/";
				mRequestHelper
				.getJSONObject4PostWithJsonParam(
						url,
						params,
						180000,
						true, success, error);
			}
			else
			{
				String url = AppConfig.getHostV3() + "user/resetpasswd/";
				mRequestHelper.getJSONObject4PostWithJsonParam(url, params,
						180000, true, success, error);
			}


		} else {
			MsgHelper.createSimpleMsg((Activity) context,
					R.string.common_network_disable, AppMsg.STYLE_ALERT)
					.show();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
		// Applies the same exit animation as the back arrow in onClick.
		overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s,
				R.anim.v4_anim_right_out_3s);
	}

	@Override
	public void update(Observable observable, Object data) {
		// The Integer 4 resets the button to its get-code look, and other integers are ignored. A
		// String is parsed as remaining milliseconds and shown in whole seconds, so "59500" gives
		// "59S"; a non-numeric String throws from parseLong. Null data and other observables are
		// ignored.
		if (data == null)
			return;
		if (observable instanceof GetPasswdCountDownService.CountDownObservable) {
			if (data instanceof Integer) {
				int dataint = (Integer) data;
				switch (dataint) {
				case 4:
					getMaskBtn.setText(R.string.quick_ex_get_mask);
					getMaskBtn.setBackgroundColor(Color.WHITE);
					getMaskBtn.setTextColor(Color.parseColor("#F42A43"));
					break;
				default:
					break;
				}
			} else if (data instanceof String) {
				// 剩余时间（毫秒）
				long seconds = Long.parseLong((String) data);
				getMaskBtn.setText(seconds / 1000 + "S");
				getMaskBtn.setBackgroundColor(Color.parseColor("#9AB0BE"));
				getMaskBtn.setTextColor(Color.parseColor("#E8E6E7"));
			}
		}
	}

	@Override
	protected void onResume() {
		// Registration is renewed on each resume.
		GetPasswdCountDownService.addObserver(this);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Removed here so the destroyed activity no longer receives button updates from the
		// service.
		GetPasswdCountDownService.deleteObserver(this);
		super.onDestroy();
	}
}
