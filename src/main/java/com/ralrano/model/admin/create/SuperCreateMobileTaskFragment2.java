/*
 * Second step of creating a mobile task: it collects a title capped by a weighted length,
 * recipients, a category and a deadline, then builds a request body and posts it. Recipient and
 * category choices arrive through public setters; each updates its label and re-checks whether the
 * publish button is enabled. On publish, BuildMobileTaskParamsTask builds the parameter map off
 * the main thread and hands it to publishMobileTask, which picks one of two endpoints depending on
 * whether condition-based recipients were chosen. A failed publish can be retried with the same
 * map, and a successful one refreshes the history listener and finishes the activity. The host
 * activity is cast to SuperCreateMobileTaskPager for content, attachment and student flags.
 */
package com.ralrano.model.admin.create;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.listeners.OnTaskRefreshListener;
import com.ralrano.model.admin.history.SuperHistoryTaskFragment;
import com.ralrano.model.autotask.SuperCreateSelectWindow3;
import com.ralrano.model.autotask.SuperUserConditionsFilterPager;
import com.ralrano.modules.SuperMemberEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.ThumbnailTools;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.R;
import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSCustom2BDialog;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.datepicker.CalendarPickerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class SuperCreateMobileTaskFragment2 extends Fragment implements
		View.OnClickListener {
	public static final String TAG = SuperCreateMobileTaskFragment2.class.getSimpleName();

	private String mCoverUrlString;
	private TextView mTitleLeftBtn, mTitleRightBtn;
	private RelativeLayout mSendToBtn, mTypeBtn, mDeadlineBtn;
	private EditText mTitleEdit;
	private TextView mTitleCountTip, mSendToText, mTypeText;
	private TextView mDeadlineText;
	private Button mConfirmPushBtn;
	/**
	 * Limit on the weighted title length from calculateLength, so up to 64 ASCII characters or 32
	 * other characters fit.
	 */
	private final int MAX_TITLE_COUNT = 32;
	/**
	 * Filter JSON text from the member picker. With select-all mode and no filter the task goes to
	 * everyone; otherwise it is parsed into user_search when publishing.
	 */
	private String mSelectAllFilterParams;
	private MPSCustom2BDialog mDatePickDialog;
	private CalendarPickerView mDatePickView;
	/**
	 * Always the same ArrayList instance: setSendToMembers clears and refills it, and
	 * setSendToType passes it on as a parcelable list, which the cast allows only because it is an
	 * ArrayList.
	 */
	private List<SuperMemberEntity> mMembers = new ArrayList<SuperMemberEntity>();
	/**
	 * Starts as the all-members text and is overwritten by setSendToMembers with a users/groups
	 * summary.
	 */
	private String mDefaultMemberTxt, mDefaultTypeTxt;
	private String mContentString;
	private String mRes_url;
	private JSONObject mTypeJsonObj;
	/**
	 * When true, the description, resource URL and cover come from the fragment arguments instead
	 * of the host activity, and the title bar shows the discard button instead of the back button.
	 */
	private boolean mIsReSend = false;
	private VolleyRequestHelper mRequestHelper;
	private MPSWaitDialog mWaitDialog;
	private boolean mIsSelectAllMode;
	//区分是普通条件查询还是自动任务
	private boolean mIsMemberConditions;
	//自动任务的json
	private String mAutoTaskJson;
	//自动任务中描述
	private String mDescription;
	
	/**
	 * Trims input that pushes the weighted length past MAX_TITLE_COUNT, then refreshes the counter
	 * and the publish button.
	 */
	private TextWatcher mTitleTextWatcher = new TextWatcher() {
		private int editStart;
		private int editEnd;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// The cursor position is read before trimming so deletion starts just behind the newly
			// typed text.
			editStart = mTitleEdit.getSelectionStart();
			editEnd = mTitleEdit.getSelectionEnd();
			// Detached while deleting, because each s.delete would otherwise fire this watcher
			// again recursively.
			mTitleEdit.removeTextChangedListener(mTitleTextWatcher);
			// Removes one character behind the cursor per pass. Example: 66 ASCII characters weigh
			// 33, so one is removed and 65 weigh 32.5, floored to 32, which stops the loop.
			while (calculateLength(s.toString()) > MAX_TITLE_COUNT) {
				s.delete(editStart - 1, editEnd);
				editStart--;
				editEnd--;
			}
			mTitleEdit.setSelection(editStart);
			mTitleEdit.addTextChangedListener(mTitleTextWatcher);
			calculateLeftCount();
			mConfirmPushBtn.setEnabled(isSubmitButtonEnable());

		}
	};

	/**
	 * Weighs text: chars 1 to 126 count 0.5 and every other char counts 1, and the total is
	 * floored. Example: "ab中" gives 0.5 + 0.5 + 1 = 2, and "abc" gives 1.5, reported as 1.
	 */
	private long calculateLength(CharSequence c) {
		double len = 0;
		for (int i = 0; i < c.length(); i++) {
			int tmp = c.charAt(i);
			if (tmp > 0 && tmp < 127) {
				len += 0.5;
			} else {
				len++;
			}
		}
		return (long) Math.floor(len);
	}

	/**
	 * Shows how much weight is left. Example: ten CJK characters leave 32 - 10 = 22.
	 */
	private void calculateLeftCount() {
		mTitleCountTip
				.setText(String.valueOf(MAX_TITLE_COUNT - calculateInputCount()));
	}

	private long calculateInputCount() {
		return calculateLength(mTitleEdit.getText().toString());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are optional; without them the fields stay null and resend mode stays off.
		Bundle bundle = getArguments();
		if (bundle != null) {
			mContentString = bundle.getString("content_string");
			mCoverUrlString = bundle.getString("cover_string");
			mRes_url = bundle.getString("res_url");
			mIsReSend = bundle.getBoolean("is_resend", false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater
				.inflate(
						com.gikoomlp.phone.homeinns.R.layout.v4_super_create_mobiletask_frg2,
						null);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews();
	}

	/**
	 * Must run from onViewCreated or later, because every lookup goes through getView().
	 */
	private void initViews() {
		mDefaultMemberTxt = getString(R.string.super_all_members);
		mDefaultTypeTxt = getString(R.string.super_other);
		mWaitDialog = new MPSWaitDialog(getActivity(), R.string.aq_wait_msg, false, null);

		mRequestHelper = AppConfig.getRequestHelper(TAG);
		mTitleLeftBtn = (TextView) getView().findViewById(
				com.gikoomlp.phone.homeinns.R.id.titlebar_left_btn);
		mTitleRightBtn = (TextView) getView().findViewById(
				com.gikoomlp.phone.homeinns.R.id.titlebar_right_btn);
		mTitleCountTip = (TextView) getView().findViewById(
				com.gikoomlp.phone.homeinns.R.id.create_title_tip);
		mTitleEdit = (EditText) getView().findViewById(
				com.gikoomlp.phone.homeinns.R.id.create_title_edit);
		mSendToBtn = (RelativeLayout) getView().findViewById(
				com.gikoomlp.phone.homeinns.R.id.create_sendto_btn);
		mTypeBtn = (RelativeLayout) getView().findViewById(
				com.gikoomlp.phone.homeinns.R.id.create_type_btn);
		mDeadlineBtn = (RelativeLayout) getView().findViewById(
				com.gikoomlp.phone.homeinns.R.id.create_deadline_btn);
		mSendToText = (TextView) getView().findViewById(
				com.gikoomlp.phone.homeinns.R.id.create_sendto);
		mTypeText = (TextView) getView().findViewById(
				com.gikoomlp.phone.homeinns.R.id.create_type);
		mDeadlineText = (TextView) getView().findViewById(
				com.gikoomlp.phone.homeinns.R.id.create_deadline);
		mConfirmPushBtn = (Button) getView().findViewById(
				com.gikoomlp.phone.homeinns.R.id.create_push_btn);

		// Resend mode hides the back button and shows the discard button, which asks before
		// finishing the activity.
		if (mIsReSend) {
			mTitleLeftBtn.setVisibility(View.INVISIBLE);
			mTitleRightBtn.setVisibility(View.VISIBLE);
		}

		mTitleRightBtn.setOnClickListener(this);
		mTitleLeftBtn.setOnClickListener(this);
		mSendToBtn.setOnClickListener(this);
		mTypeBtn.setOnClickListener(this);
		mDeadlineBtn.setOnClickListener(this);
		mConfirmPushBtn.setOnClickListener(this);

		// Attaching the watcher before placing the cursor lets later edits be trimmed; the initial
		// counter shows 32 for an empty title.
		mTitleEdit.addTextChangedListener(mTitleTextWatcher);
		mTitleEdit.setSelection(mTitleEdit.length());
		calculateLeftCount();

		// Default deadline is seven days ahead: 7*24*3600*1000 = 604,800,000 ms, which fits in
		// int, is added to the current time and formatted as a date.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",
				Locale.CHINA);
		String nowDay = dateFormat.format(System.currentTimeMillis() + 7 * 24
				* 3600 * 1000);
		mDeadlineText.setText(nowDay);
		mTypeText.setText(mDefaultTypeTxt);
	}

	/**
	 * Enabled only with a non-empty title plus some recipient source: condition mode, select-all
	 * mode, or at least one picked member. A title of spaces still enables it; onClick catches
	 * that case.
	 */
	private boolean isSubmitButtonEnable() {
		return !(mTitleEdit.length() == 0 || (!mIsMemberConditions && !mIsSelectAllMode && (mMembers == null || mMembers.size() == 0)));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Hides the soft keyboard whenever the page comes back into view.
		InputMethodManager inputManager = (InputMethodManager) this
				.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(mTitleEdit.getWindowToken(), 0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels requests tagged with TAG only when the fragment goes away, so a publish still in
		// flight while the page is paused ends its wait dialog and shows its outcome.
		mRequestHelper.cancelRequest();
	}

	/**
	 * 设置选择人员，全选，条件筛选
	 * 
	 * @param type
	 */
	public void setSendToType(int type) {
		// Type 0 opens the member picker with request code 1 and the current selection; type 1
		// opens the condition filter with request code 9; other values do nothing.
		if (type == 0) {
			boolean isStudent = false;
			if (getActivity() != null) {
				isStudent = ((SuperCreateMobileTaskPager) getActivity())
						.isStudentEnd();
			}
			Intent intent = new Intent(this.getActivity(),
					SuperCreateAddMemberPager.class);
			intent.putExtra("is_student", isStudent);
			// The picker is told it is in select-all mode only for an unfiltered select-all, the
			// same case that sends to everyone.
			if (mIsSelectAllMode
					&& GeneralTools.isEmpty(mSelectAllFilterParams)) {
				intent.putExtra("is_select_all_mode", true);
			} else {
				intent.putExtra("is_select_all_mode", false);
			}
			intent.putParcelableArrayListExtra("selected_members",
					(ArrayList<? extends Parcelable>) mMembers);
			getActivity().startActivityForResult(intent, 1);
			getActivity()
					.overridePendingTransition(
							com.gikoomlp.phone.homeinns.R.anim.v4_anim_right_in_3s,
							com.gikoomlp.phone.homeinns.R.anim.v4_anim_zoomout_95p_3s);
		} else if (type == 1) {// 条件筛选 直接跳过去
			Intent intent = new Intent(this.getActivity(),
					SuperUserConditionsFilterPager.class);
			getActivity().startActivityForResult(intent, 9);
			getActivity()
					.overridePendingTransition(
							com.gikoomlp.phone.homeinns.R.anim.v4_anim_right_in_3s,
							com.gikoomlp.phone.homeinns.R.anim.v4_anim_zoomout_95p_3s);
		}

	}
	
	/**
	 * 条件筛选之后的回调
	 * @param json
	 * @param description
	 */
	public void setSendToConditions(String json,String description){
		// json must not be null here, since toString is called on it.
		GeneralTools.dazhi("筛选后的json--->"+json.toString());
		mAutoTaskJson = json;
		mDescription = description;
		//是条件筛选
		mIsMemberConditions = true;
		mSendToText.setTextColor(Color.parseColor("#313131"));
		mSendToText.setText("已选择发送条件");
		mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
	}

	/**
	 * Switches back from condition mode, keeps a copy of the members and writes a summary into the
	 * send-to label.
	 */
	public void setSendToMembers(boolean isAllSelect, int allCount,
			String filterParams, List<SuperMemberEntity> members) {
		//机构人员选择的时候
		mIsMemberConditions = false;
		mIsSelectAllMode = isAllSelect;
		mSelectAllFilterParams = filterParams;
		mMembers.clear();
		if (members != null && members.size() > 0) {
			mMembers.addAll(members);
		}
		// Unfiltered select-all shows the all-members text and skips counting.
		if (mIsSelectAllMode && GeneralTools.isEmpty(mSelectAllFilterParams)) {
			mSendToText.setTextColor(Color.parseColor("#313131"));
			mSendToText.setText(R.string.super_all_members);
		} else {
			int userCount = 0;
			int groupCount = 0;
			// Type 0 entries count as users and type 1 as groups; other types are not counted.
			for (SuperMemberEntity member : mMembers) {
				if (member.getMemberType() == 0) { // 人
					userCount++;
				}
				if (member.getMemberType() == 1) { // 班级
					groupCount++;
				}
			}
			// With a filtered select-all the user count is the total reported by the picker, while
			// the group count still comes from the list.
			if (mIsSelectAllMode
					&& !GeneralTools.isEmpty(mSelectAllFilterParams)) {
				userCount = allCount;
			}
			// Example: 3 users and 2 groups give "3" + member text + "," + "2" + group text; with
			// neither, the send-to hint is shown.
			if (userCount != 0 && groupCount != 0) {
				mDefaultMemberTxt = userCount
						+ getString(R.string.super_course_one_member) + ","
						+ groupCount
						+ getString(R.string.super_course_one_group);
			} else if (userCount != 0) {
				mDefaultMemberTxt = userCount
						+ getString(R.string.super_course_one_member);
			} else if (groupCount != 0) {
				mDefaultMemberTxt = groupCount
						+ getString(R.string.super_course_one_group);
			} else {
				mDefaultMemberTxt = getString(R.string.survey_sendto_hint);
			}
			mSendToText.setTextColor(Color.parseColor("#313131"));
			mSendToText.setText(mDefaultMemberTxt);
		}
		mConfirmPushBtn.setEnabled(isSubmitButtonEnable());

	}

	/**
	 * A null argument keeps the earlier category, and the label is refreshed from its "name".
	 */
	public void setTypeValue(JSONObject jsonObj) {
		if (jsonObj != null) {
			mTypeJsonObj = jsonObj;
		}
		if (mTypeJsonObj != null) {
			mTypeText.setText(mTypeJsonObj.optString("name"));
		}
		mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
	}

	@Override
	public void onClick(View v) {
		// Clicks in quick succession are ignored entirely.
		if (!GKUtils.isFastDoubleClick()) {
			// Back goes to page 0 of the host pager without losing this page's input.
			if (v == mTitleLeftBtn) {
				if (getActivity() != null) {
					((SuperCreateMobileTaskPager) getActivity())
							.switchToFragment(0);
				}
			} else if (v == mTitleRightBtn) {
				// Discard confirmation: confirming hides the keyboard and finishes the activity
				// without publishing.
				MPSAlert2BDialog.Builder b = new MPSAlert2BDialog.Builder(
						getActivity());
				b.setTitle(R.string.dialog_general_title2);
				b.setMessage(R.string.push_giveup_tip);
				b.setOnPositiveClickListener(R.string.dialog_btn_confirm,
						new MPSAlertInterface.PositiveClickListener() {

							@Override
							public void onPositiveClick(Dialog dialog) {
								// 隐藏键盘
								InputMethodManager imm = (InputMethodManager) getActivity()
										.getSystemService(
												Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(mTitleEdit
										.getWindowToken(), 0);
								getActivity().finish();
								getActivity()
										.overridePendingTransition(
												com.gikoomlp.phone.homeinns.R.anim.v4_anim_zoomin_100p_3s,
												com.gikoomlp.phone.homeinns.R.anim.v4_anim_right_out_3s);
							}
						});
				b.setOnNegativeClickListener(R.string.dialog_btn_cancel, null);
				b.create().show();

			} else if (v == mSendToBtn) {
				// Opens the recipient selection window with request code 16 and no custom
				// transition.
				Intent intent = new Intent(getActivity(), SuperCreateSelectWindow3.class);
				getActivity().startActivityForResult(intent, 16);
			} else if (v == mTypeBtn) {
				// Opens the category picker with request code 2, passing the current category id
				// so it can be preselected.
				Intent intent = new Intent(this.getActivity(),
						SuperCreateAddTypePager.class);
				if (mTypeJsonObj != null) {
					intent.putExtra("selected_id", mTypeJsonObj.optString("id"));
				}
				getActivity().startActivityForResult(intent, 2);
				getActivity()
						.overridePendingTransition(
								com.gikoomlp.phone.homeinns.R.anim.v4_anim_right_in_3s,
								com.gikoomlp.phone.homeinns.R.anim.v4_anim_zoomout_95p_3s);
			} else if (v == mDeadlineBtn) {
				// The calendar is built inside an AsyncTask, with the wait dialog shown meanwhile.
				new ShowDatePickerDialogThread().execute();
			} else if (v == mConfirmPushBtn) {
				// Checks the trimmed title, because the enabled state only checks the raw length.
				if (GeneralTools.isEmpty(mTitleEdit.getText().toString().trim())) {
					GeneralTools.showToast(getActivity(),
							getString(R.string.mobiletask)
									+ getString(R.string.super_title_empty));
				} else {
					// 发布任务
					new BuildMobileTaskParamsTask().execute();
				}

			}
		}
	}

	/**
	 * Builds the publish body; the wait dialog shown here stays up until publishMobileTask gets a
	 * response or error.
	 */
	class BuildMobileTaskParamsTask extends
			AsyncTask<Void, Map<String, Object>, Map<String, Object>> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mWaitDialog.show();
		}

		@Override
		protected Map<String, Object> doInBackground(Void... arg0) {
			Map<String, Object> params = new HashMap<String, Object>();
			try {
				params.put("name", mTitleEdit.getText().toString().trim());
				// The chosen date is sent with the end-of-day time, so the task expires at the end
				// of that day.
				params.put("expired_time", mDeadlineText.getText().toString()
						.trim()
						+ " 23:59:59");
				if (mTypeJsonObj != null) {
					params.put("category", mTypeJsonObj.optInt("id"));
				}
				//非自动发送任务的话
				if(!mIsMemberConditions){
					// Unfiltered select-all sends send_to_all alone. Otherwise user_search is
					// always sent, as an empty object when there is no filter, along with any
					// picked groups and users.
					if (mIsSelectAllMode && GeneralTools.isEmpty(mSelectAllFilterParams)) {
						params.put("send_to_all", true);
					} else {
						if(GeneralTools.isEmpty(mSelectAllFilterParams)){
							params.put("user_search", new JSONObject());
						}else{
							params.put("user_search", new JSONObject(mSelectAllFilterParams));
						}
						
						if (mMembers != null && mMembers.size() > 0) {
							JSONArray groupArr = new JSONArray();
							JSONArray userArr = new JSONArray();
							JSONObject tempGroupObj = null;
							JSONObject tempUserObj = null;
							// Group ids come from each group's "id" and user ids from each user's
							// "user" field; each array is added only when it has an entry.
							for (SuperMemberEntity entity : mMembers) {
								if (entity.getMemberType() == 1) {
									tempGroupObj = new JSONObject(entity.getMemberJson());
									groupArr.put(tempGroupObj.optInt("id"));
								}
							}
							for (SuperMemberEntity entity : mMembers) {
								if (entity.getMemberType() == 0) {
									tempUserObj = new JSONObject((entity.getMemberJson()));
									userArr.put(tempUserObj.optInt("user"));
								}
							}
							if (groupArr.length() > 0) {
								params.put("groups", groupArr);
							}
							if (userArr.length() > 0) {
								params.put("users", userArr);
							}
						}
					}
				}else{//自动任务
					// Condition mode sends the filter JSON under auto with its description and
					// is_change_conditions set to false; mAutoTaskJson must be valid JSON text.
					JSONObject autoJson = new JSONObject();
					autoJson.put("auto_search_conditions", new JSONObject(mAutoTaskJson));
					autoJson.put("description", mDescription);
					autoJson.put("is_change_conditions", false);
					
					params.put("auto", autoJson);
					GeneralTools.dazhi("自动任务拼接参数--->"+autoJson.toString());
				}

				JSONObject jsonObj = new JSONObject();
				jsonObj.put("type", "mobiletask");
				// Resend reuses the argument values; a new task reads content and attachment from
				// the host activity, leaving out keys whose values are null.
				if (mIsReSend) {
					jsonObj.put("description", mContentString);
					jsonObj.put("res_url", mRes_url);
					jsonObj.put("big_cover", mCoverUrlString);
				} else {
					String content = null;
					String attachmentUrl = null;
					ThumbnailTools.ThumbnailType attachmentType = null;
					if (getActivity() != null) {
						content = ((SuperCreateMobileTaskPager) getActivity())
								.getContent();
						attachmentUrl = ((SuperCreateMobileTaskPager) getActivity())
								.getAttachmentUrl();
						attachmentType = ((SuperCreateMobileTaskPager) getActivity())
								.getAttachmentType();
					}
					if (content != null) {
						jsonObj.put("description", content);
					}
					if (attachmentUrl != null) {
						jsonObj.put("res_url", attachmentUrl);
					}
					// Image attachments use their own URL as the big cover; other types use the
					// URL with a fixed query suffix added.
					if (attachmentUrl != null && attachmentType != null) {
						//如果是图片
						if(attachmentType == ThumbnailTools.ThumbnailType.Image){
							jsonObj.put("big_cover", attachmentUrl);
						}else{
							jsonObj.put("big_cover", attachmentUrl + "?vframe/jpg/offset/1/w/120/h/80");
						}
						
					}
				}
				params.put("content", jsonObj);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return params;
		}

		@Override
		protected void onPostExecute(Map<String, Object> params) {
			super.onPostExecute(params);
			Log.v("tbp", "params:" + new JSONObject(params));
			// Runs on the main thread, where the Volley listeners also dismiss the wait dialog.
			publishMobileTask(params);
		}

	}

	/**
	 * The same map is reused on retry, so edits made after the first attempt are not sent.
	 */
	private void publishMobileTask(final Map<String, Object> params) {
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mWaitDialog.dismiss();
				Log.v("tbp", "sb res:" + response);
				// A null response only dismisses the wait dialog and shows nothing.
				if (response != null) {
					// Code 0 means success; any other code offers a retry with the same map.
					if (response.optInt("code") == 0) {
						showDialogWhenPublishSuccessed();
					} else {
						showDialogWhenPublishFailed(params);
					}
				}
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mWaitDialog.dismiss();
				if (error != null) {
					if (error.networkResponse != null) {
						int statusCode = error.networkResponse.statusCode;
						// 401 or 403 leads to the expired-token alert, and 400 to a one-button
						// failure notice; neither offers a retry.
						if (statusCode == HttpStatus.SC_UNAUTHORIZED
								|| statusCode == HttpStatus.SC_FORBIDDEN) {
							LogicUtils.getInstance()
									.showAlertAfterTokenExpired(
											SuperCreateMobileTaskFragment2.this
													.getActivity());
							return;
						} 

						else if (error.networkResponse.statusCode == HttpStatus.SC_BAD_REQUEST) {
							MPSAlert1BDialog.Builder b = new MPSAlert1BDialog.Builder(
									getActivity());
							b.setTitle(R.string.dialog_general_title);
							b.setMessage(getString(R.string.super_create_failed));
							b.setOnPositiveClickListener(
									R.string.dialog_btn_confirm, null);
							b.create().show();

							return;

						}

					}
				}
				// Reached for errors without a network response and for status codes other than
				// 400, 401 and 403.
				showDialogWhenPublishFailed(params);
			}
		};
		String url;
		// Condition-based recipients use the auto endpoint; every other recipient choice uses
		// quick-publish.
		if(mIsMemberConditions){
			url = AppConfig.getHostV3() + "notification/task/quick-publish-auto/";
		}else{
			url = AppConfig.getHostV3() + "notification/task/quick-publish/";
		}
		// Posts the map as a JSON body with a 180-second timeout.
		mRequestHelper.getJSONObject4PostWithJsonParam(url, params,
				180 * 1000, true, success, error);
	}

	/**
	 * Retry reposts right away without showing the wait dialog again; its listeners still call
	 * dismiss.
	 */
	private void showDialogWhenPublishFailed(final Map<String, Object> params) {
		MPSAlert2BDialog.Builder b = new MPSAlert2BDialog.Builder(getActivity());
		b.setTitle(R.string.dialog_general_title);
		b.setMessage(R.string.plantask_publish_failed);
		b.setOnPositiveClickListener(R.string.plantask_publish_again,
				new MPSAlertInterface.PositiveClickListener() {

					@Override
					public void onPositiveClick(Dialog dialog) {
						dialog.dismiss();
						publishMobileTask(params);
					}
				});
		b.setOnNegativeClickListener(R.string.dialog_btn_cancel, null);
		b.create().show();
	}

	/**
	 * On confirm it notifies the history page's registered refresh listener if there is one, then
	 * returns RESULT_OK and finishes.
	 */
	private void showDialogWhenPublishSuccessed() {
		MPSAlert1BDialog.Builder b = new MPSAlert1BDialog.Builder(getActivity());
		b.setTitle(R.string.dialog_general_title);
		b.setMessage(R.string.plantask_publish_success);
		b.setOnPositiveClickListener(R.string.dialog_btn_confirm,
				new MPSAlertInterface.PositiveClickListener() {

					@Override
					public void onPositiveClick(Dialog dlg) {
						dlg.dismiss();
						OnTaskRefreshListener listener = (OnTaskRefreshListener) SuperHistoryTaskFragment.listeners
								.getListener();
						if (listener != null) {
							listener.onTaskRefresh();
						}
						getActivity().setResult(Activity.RESULT_OK);
						getActivity().finish();
						getActivity()
								.overridePendingTransition(
										com.gikoomlp.phone.homeinns.R.anim.v4_anim_zoomin_100p_3s,
										com.gikoomlp.phone.homeinns.R.anim.v4_anim_right_out_3s);
					}
				});
		b.create().show();
	}

	/**
	 * The range runs from today to one year ahead, and today is preselected rather than the date
	 * currently shown.
	 */
	class ShowDatePickerDialogThread extends AsyncTask<Void, Boolean, Boolean> {

		@Override
		protected void onPreExecute() {
			mWaitDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			Calendar nextYear = Calendar.getInstance();
			nextYear.add(Calendar.YEAR, 1);
			mDatePickView = (CalendarPickerView) getActivity()
					.getLayoutInflater().inflate(
							com.gikoomlp.phone.homeinns.R.layout.calendar_picker_dialog,
							null, false);
			mDatePickView.init(new Date(), nextYear.getTime())
					.withSelectedDate(new Date());
			return mDatePickView != null;
		}

		@Override
		protected void onPostExecute(Boolean flag) {
			if (flag) {
				MPSCustom2BDialog.Builder builder = new MPSCustom2BDialog.Builder(getActivity());
				builder.setTitle(R.string.plantask_set_deadline);
				builder.setCustomView(mDatePickView);
				builder.setOnPositiveClickListener(R.string.dialog_btn_finish,
						new MPSAlertInterface.PositiveClickListener() {

							@Override
							public void onPositiveClick(Dialog dialog) {
								dialog.dismiss();
								SimpleDateFormat dateFormat = new SimpleDateFormat(
										"yyyy-MM-dd", Locale.CHINA);
								// Only the date part is kept, in the same yyyy-MM-dd format used
								// for the default deadline and expired_time.
								String temp = dateFormat
										.format(mDatePickView
												.getSelectedDate().getTime());
								mDeadlineText.setText(temp);
								mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
							}
						});
				builder.setOnNegativeClickListener(R.string.dialog_btn_cancel,
						null);
				mDatePickDialog = builder.create();
				// fixDialogDimens runs once the dialog is on screen, after the view has been
				// attached.
				mDatePickDialog
						.setOnShowListener(new DialogInterface.OnShowListener() {
							@Override
							public void onShow(DialogInterface arg0) {
								mDatePickView.fixDialogDimens();
							}
						});
				mDatePickDialog.show();
				// The height limit is applied after show().
				int height = getResources().getDimensionPixelSize(
						R.dimen.calendar_max_height);
				mDatePickDialog.setCustomViewHeight(height);
			}
			// The wait dialog is dismissed even when no picker was shown.
			mWaitDialog.dismiss();
		}
	}
}
