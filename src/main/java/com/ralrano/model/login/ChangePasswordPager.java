/*
 * Lets the user set a new password and then opens the main screen. onCreate calls initUI, which
 * picks the warning text from the change_type extra and wires the submit button through
 * SubmitClick. A valid click calls changePassword, which encrypts both passwords with a key built
 * from the stored account name and posts them. Every response and error path dismisses the shared
 * wait dialog and, except on 401/403, reaches showAlertDialog. Its confirm button clears the
 * stored password and first-login flag only after a successful change.
 */
package com.ralrano.model.login;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.homeinns.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.utils.EncryptUtil;
import ralrano.core.utils.Trace;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 首次登录 修改密码界面
 * 
 */
public class ChangePasswordPager extends BaseActivity
{
	private static final String TAG = ChangePasswordPager.class.getSimpleName();
	
	private EditText mOldPwd, mNewPwd, mReNewPwd;
	private Button mSubmit;
	private TextView mWornText;
	
	/**
	 * Shared wait dialog, created in initUI; cancelling it cancels the pending request through
	 * mRequestHelper, so both must exist before changePassword runs.
	 */
	private MPSWaitDialog mDialog;
	private VolleyRequestHelper mRequestHelper;
	
	private Context mContext;
	/**
	 * Intent extra key read by initUI; when the extra is absent it defaults to 10, the first-login
	 * default-password case.
	 */
	public static final String CHANGE_TYPE = "change_type";

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_pwd);
		
		mContext = this;
		initUI();
	}
	
	private void initUI()
	{
		// 获取发起这个修改密码的入口:
		// 10 : 首次登陆在登录页面输入了默认密码
		int changeType = getIntent().getIntExtra(CHANGE_TYPE, 10);
		
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		mDialog = new MPSWaitDialog(this, R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener(){
			@Override
			public void onCancel()
			{
				mRequestHelper.cancelRequest();
			}
		});
		
		mWornText = (TextView)findViewById(R.id.worn_txt);
		// Any value other than 10 shows the current-password warning instead.
		if (10 == changeType)
		{
			mWornText.setText(R.string.change_default_pwd_worn);
		}
		else
		{
			mWornText.setText(R.string.change_current_pwd_worn);
		}
		
		mOldPwd = (EditText)findViewById(R.id.old_pwd);
		mNewPwd = (EditText)findViewById(R.id.new_pwd);
		mReNewPwd = (EditText)findViewById(R.id.renew_pwd);
		mSubmit = (Button)findViewById(R.id.submit_new_pwd);
		SubmitClick();
	}
	
	private void SubmitClick()
	{
		mSubmit.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				// Rapid repeat taps are dropped, which keeps a double tap from posting the change
				// twice.
				if (!GKUtils.isFastDoubleClick())
				{
					String oldPsdValue = mOldPwd.getText().toString().trim();
					String newPsdValue = mNewPwd.getText().toString().trim();
					String rePsdValue = mReNewPwd.getText().toString().trim();
					
					// Values are trimmed first, so fields holding only spaces count as empty. The
					// checks run in order, empty before mismatch, and only a non-empty matching
					// pair reaches changePassword.
					if (GeneralTools.isAnyEmpty(oldPsdValue, newPsdValue, rePsdValue))
					{
						GeneralTools.showToast(mContext, R.string.change_password_empty);
					}
					else if (!newPsdValue.equals(rePsdValue) )
					{
						GeneralTools.showToast(mContext, R.string.change_password_not_equal);
					}
					else
					{
						changePassword(oldPsdValue, newPsdValue);
					}
				}
			}
		});
	}
	
	private void changePassword(String oldPsd, String newPsd)
	{
		// Shown before the request so the user can cancel it; each listener below dismisses it.
		mDialog.show();
		
		// 加密密钥：账号名 + 固定后缀
		String keyStr = Preferences.getString("account_name", "") + "KEY_SUFFIX_PLACEHOLDER";
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("old", EncryptUtil.buildECBString(keyStr, oldPsd));
		params.put("new", EncryptUtil.buildECBString(keyStr, newPsd));
		
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>(){
			@Override
			public void onResponse(JSONObject response)
			{
				Trace.i("dev1", "change pwd respone == " + response);
				mDialog.dismiss();

				// A null response leaves the screen unchanged after the dialog closes, with no
				// alert.
				if(null != response)
				{
					// optInt yields 0 when "code" is absent, so a response without that field
					// takes the success branch.
					int code = response.optInt("code");
					if(0 == code)
					{
						showAlertDialog(R.string.change_password_success, true);
					}
					else
					{
						showAlertDialog(R.string.change_password_failed, false);
					}
				}
			}
		};
		
		Response.ErrorListener error = new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error)
			{
				mDialog.dismiss();
				// Without an HTTP response only the generic failure alert is shown; 401 and 403
				// hand over to the token-expiry flow instead of this screen's alert.
				if(null == error || null == error.networkResponse)
				{
					showAlertDialog(R.string.change_password_failed, false);
				}
				else
				{
					int statusCode = error.networkResponse.statusCode;
					if (401 == statusCode
					  || 403 == statusCode)
					{
						LogicUtils.getInstance().showAlertAfterTokenExpired(ChangePasswordPager.this);
					}
					else
					{
						showAlertDialog(R.string.change_password_failed, false);
					}
				}
			}
		};
		
		String url = AppConfig.getHost() + "user/new-password/";
		// The body is the params map sent as JSON, with a 180000 ms (three-minute) timeout.
		mRequestHelper.getJSONObject4PostWithJsonParam(url, params, 180000, true, success, error);
	}
	
	/**
	 * ifSuccess decides what confirm does: false only closes the alert, while true also clears the
	 * saved password, marks first login done, opens MPSMainPager and finishes this activity so
	 * back does not return here.
	 */
	private void showAlertDialog(int msgResId, final boolean ifSuccess)
	{
		MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(this);		
		builder.setTitle(R.string.dialog_general_title);
		builder.setMessage(msgResId);
		builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener(){
			@Override
			public void onPositiveClick(Dialog dialog)
			{
				dialog.dismiss();
				if (ifSuccess)
				{
					Preferences.putString("password", null); // 密码不保存在本地
					Preferences.putBoolean("is_first_login", false);
					
					startActivity(new Intent(mContext, MPSMainPager.class));
					ChangePasswordPager.this.finish();
				}
			}
		});
		builder.create().show();
	}
}
