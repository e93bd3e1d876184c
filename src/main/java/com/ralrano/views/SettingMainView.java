/*
 * A settings screen that inflates its layout into itself, shows the user's name, phone, avatar and
 * app version, and wires push, daily-reminder and logout controls. Each click is routed through
 * onClick, which either forwards navigation to the host's OnMainComponentClickListener or handles
 * the action locally. A bottom time picker with two wheels edits a daily reminder; its chosen time
 * is kept as minutes of the day in Preferences and scheduled as a one-shot AlarmManager broadcast.
 * Logout posts the device id to the server and then, on success or error, clears user data and
 * restarts at a login page chosen by the app's package.
 */
package com.ralrano.views;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.homeinns.R;
import com.ralrano.app.AppManager;
import com.ralrano.model.login.BaseLoginPager;
import com.ralrano.model.login.MPSLoginPager_Custom;
import com.ralrano.model.login.MPSLoginPager_StarBucks;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LoginTools;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.wheelview.NumericWheelAdapter;
import com.ralrano.views.wheelview.WheelView;

import ralrano.core.component.BadgeView;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.RoundedImageView;
import ralrano.core.component.UISwitchButton;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SettingMainView extends RelativeLayout implements View.OnClickListener {
    
    private static final String TAG = SettingMainView.class.getSimpleName();
    
    private RelativeLayout mTitleLeftBtn, mHeadArea, mThemeArea, mMoreArea, 
                            mAlarmBtn, mAboutUsArea;
    
    private TextView mTitleCenterText, mUsername, mMobileNum, mVersionCode,
                        mLogoutBtn, mHeadDefaultIcon, mServiceHotline;
    
    private UISwitchButton mPushSwitch, mAlarmSwitch;
    
    private ImageView mTitleBackBtn;
    
    /**
     * Host callbacks for navigation; while this is null, onClick ignores every tap, including the
     * local alarm, logout and hotline actions.
     */
    private OnMainComponentClickListener mListener;
    
    private Context mContext;
    
    private RoundedImageView mHeadIcon;
    private VolleyRequestHelper mRequestHelper;
    private MPSWaitDialog mDialog;
    private BadgeView mBadgeView;
    
    private LinearLayout  mAlarmLayout;
    private WheelView mWheelView_hour;
    private WheelView mWheelView_min;
    private TextView mSetting_alarm_ok,mSetting_alarm_cancel,mSetting_alarm_time;
    
    
    /**
     * Navigation events the host screen must handle, since this view only raises them and does not
     * open those screens itself.
     */
    public interface OnMainComponentClickListener {
        public void onMenuClick();
        public void onOpenHead();
        public void onOpenTheme();
        public void onOpenMore();
        public void onOpenAboutUs();
    }
    
    public void setOnMainComponentClickListener(OnMainComponentClickListener l) {
        this.mListener = l;
    }
    
    public SettingMainView(Context context) {
        this(context, null);
    }
    public SettingMainView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public SettingMainView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        initViews(context);
    }
    
    /**
     * Container of the hotline row, hidden or shown as a whole depending on the package.
     */
    private View mHotlineView;
    
    /**
     * Display name read once in initViews; setUserHeader uses it to draw the default avatar when
     * no icon URL is stored.
     */
    private String mShowName;
    
    /**
     * Runs once from the constructor chain, so all views must exist in v4_setting_main before any
     * lookup below succeeds.
     */
    private void initViews(Context context){
        
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.v4_setting_main, this, true);
        
        mContext = context;
        mBadgeView = new BadgeView(context);
        // The helper is tagged with this class name, so cancelRequest in the wait dialog's cancel
        // callback aborts the logout request it issued.
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        
        mDialog = new MPSWaitDialog(mContext, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            
            @Override
            public void onCancel() {
            	mRequestHelper.cancelRequest();
            }
        });
        mAlarmLayout = (LinearLayout) findViewById(R.id.ll_alarmsetting_select_time);
        mWheelView_hour = (WheelView) findViewById(R.id.wv_alarmsetting_hour);
        mWheelView_min= (WheelView) findViewById(R.id.wv_alarmsetting_min);
        mSetting_alarm_cancel= (TextView) findViewById(R.id.setting_alarm_cancel);
        mSetting_alarm_ok= (TextView) findViewById(R.id.setting_alarm_ok);
        mSetting_alarm_time= (TextView) findViewById(R.id.setting_alarm_time);
        mTitleLeftBtn = (RelativeLayout) findViewById(R.id.setting_main_title_leftbtn);
        mTitleBackBtn = (ImageView) findViewById(R.id.setting_main_title_backbtn);
        mTitleCenterText = (TextView) findViewById(R.id.setting_main_title_centertext);
        
        mHeadIcon = (RoundedImageView) findViewById(R.id.setting_usericon);
        mHeadDefaultIcon = (TextView) findViewById(R.id.setting_usericon_default);
        mUsername = (TextView) findViewById(R.id.setting_account);
        mMobileNum = (TextView) findViewById(R.id.setting_mobile);
        mVersionCode = (TextView) findViewById(R.id.version_code);
        
        mServiceHotline = (TextView) findViewById(R.id.service_hotline);
        mHotlineView = findViewById(R.id.hotline_view);
        
        mHeadArea = (RelativeLayout) findViewById(R.id.setting_head_layout);
        mThemeArea = (RelativeLayout) findViewById(R.id.setting_theme_layout);
        mMoreArea = (RelativeLayout) findViewById(R.id.setting_more_layout);
        mAboutUsArea = (RelativeLayout) findViewById(R.id.setting_aboutus_layout);
        mAlarmBtn = (RelativeLayout) findViewById(R.id.setting_alarm_btn);
        
        mLogoutBtn = (TextView) findViewById(R.id.setting_logout_btn);
        mPushSwitch = (UISwitchButton) findViewById(R.id.setting_push_switch);
        mAlarmSwitch = (UISwitchButton) findViewById(R.id.setting_alarm_switch);
        
		mAlarmBtn.setOnClickListener(this);

        mTitleLeftBtn.setOnClickListener(this);
        mTitleBackBtn.setOnClickListener(this);
        mLogoutBtn.setOnClickListener(this);
        mHeadArea.setOnClickListener(this);
        mThemeArea.setOnClickListener(this);
        mMoreArea.setOnClickListener(this);
        mAboutUsArea.setOnClickListener(this);
        mSetting_alarm_ok.setOnClickListener(this);
        mSetting_alarm_cancel.setOnClickListener(this);
        mServiceHotline.setOnClickListener(this);
        // 设置下划线
        mServiceHotline.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); 
        mServiceHotline.getPaint().setAntiAlias(true);
        
        // About-us is shown only for the two base package values; every other package hides it.
        if (AppConfig.GIKOO_PACKAGE.equals(AppConfig.getPackage())
        		|| AppConfig.PKG_BASE.equals(AppConfig.getPackage())) {
        	mAboutUsArea.setVisibility(View.VISIBLE);
        }else{
        	mAboutUsArea.setVisibility(View.GONE);
        }

        if (AppConfig.GOOANN_PACKAGE.equals(AppConfig.getPackage())
        		|| AppConfig.WIWJ_PACKAGE.equals(AppConfig.getPackage())
        		|| AppConfig.NUCTECH_PACKAGE.equals(AppConfig.getPackage())
        		|| AppConfig.PKG_STARBUCKS.equals(AppConfig.getPackage())
        		|| AppConfig.CITIC_PACKAGE.equals(AppConfig.getPackage())
        		|| AppConfig.BCVC_PACKAGE.equals(AppConfig.getPackage())
        		) {
        	mHotlineView.setVisibility(View.GONE);
        }else{
        	mHotlineView.setVisibility(View.VISIBLE);
        }
        
        // If the package lookup fails, pi stays null and the literal fallback version string is
        // shown instead of versionName.
        PackageInfo pi = null;
        try {
            pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String version = pi == null ? "4.8.7" : pi.versionName;
        if (AppConfig.GIKOO_PACKAGE.equals(AppConfig.getPackage())
        		|| AppConfig.PKG_BASE.equals(AppConfig.getPackage())) {
        	mVersionCode.setText("V" + version);
        } else {
        	// Non-base packages show their own versionName followed by the fixed literal in
        	// parentheses.
        	mVersionCode.setText("V" + version + "(4.8.7)");
        }
        
        mShowName = AppConfig.getShowName();
        mUsername.setText(mShowName);
        
        //设置默认手机号
        String loginId = Preferences.getString("phone", "");
        mMobileNum.setText(loginId);
        //设置网络头像
        String userIconUrl = Preferences.getString("icon", "");
        // Must run after mShowName is set, because an empty stored icon URL falls back to a header
        // drawn from that name.
        this.setUserHeader(userIconUrl);

        mTitleCenterText.setText(ralrano.core.R.string.setting_title);
        
        // init switchbutton
        boolean canPush = Preferences.getBoolean("can_push", true);
        // Push defaults to on when the flag was never stored.
        mPushSwitch.setChecked(canPush);
        mPushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is stored first, then JPush is resumed or stopped through the
                // application context so the call does not hold this view's context.
                Preferences.putBoolean("can_push", isChecked);
                
                if(isChecked) {
                	JPushInterface.resumePush(mContext.getApplicationContext());
                } else {
                	JPushInterface.stopPush(mContext.getApplicationContext());
                }
            }});
        
        
        // For this package the reminder flag is forced off before it is read below, so the switch
        // always starts unchecked and the row is hidden.
        if (AppConfig.CCFALM_PACKAGE.equals(AppConfig.getPackage())) {
            Preferences.putBoolean("can_alarm", false);
            mAlarmBtn.setVisibility(View.GONE);
        }else {
            mAlarmBtn.setVisibility(View.VISIBLE);
            
        }
        boolean canAlarm = Preferences.getBoolean("can_alarm", true);
        mAlarmSwitch.setChecked(canAlarm);
        mAlarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the preference is written here; the scheduled AlarmManager entry is not
                // touched by this switch.
                Preferences.putBoolean("can_alarm", isChecked);
            }
        });
       
        
        mWheelView_hour.setCyclic(true);
        mWheelView_hour.setVisibleItems(3);
        // Both ranges start at 0, so a wheel's current item index equals the hour or minute it
        // shows, which setAlarmData relies on.
        mWheelView_hour.setAdapter(new NumericWheelAdapter(0, 23, "%02d"));
        
        mWheelView_min.setCyclic(true);
        mWheelView_min.setVisibleItems(3);
        mWheelView_min.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
        mWheelView_hour.setLabel(mContext.getString(ralrano.core.R.string.hour));
        mWheelView_min.setLabel(mContext.getString(ralrano.core.R.string.minute));
        // stored alarm time in minutes of the day
        int alarmTime=Preferences.getInt("my_alarm_id", -1);
        
        if(alarmTime!=-1){
        	// A stored value of 1290 splits into 1290/60 = 21 and 1290%60 = 30, shown as "21:30"
        	// and used to position both wheels.
        	mSetting_alarm_time.setText(GeneralTools.intTo2String(alarmTime/60)+":"+GeneralTools.intTo2String(alarmTime%60));
        	mWheelView_hour.setCurrentItem(alarmTime/60);
        	mWheelView_min.setCurrentItem(alarmTime%60);
        }else{
        	mSetting_alarm_time.setText("21:00");
        	// With no stored time, 21:00 (1260 minutes) is saved, the wheels are set first, and
        	// then setAlarmData reads them back and schedules the first reminder.
        	Preferences.putInt("my_alarm_id",21*60);
        	mWheelView_hour.setCurrentItem(21);
    	    mWheelView_min.setCurrentItem(0);
        	setAlarmData();
        }
        
    }
    
    @Override
    public void onClick(View v) {
        // Repeated taps in quick succession are dropped before any branch runs.
        if(GKUtils.isFastDoubleClick()) {
            return;
        }
        if(mListener == null) {
            return;
        }
        
        if(v == mTitleLeftBtn) {
            mListener.onMenuClick();
            
        } else if(v == mTitleBackBtn) {
            ((Activity)mContext).finish();
            ((Activity)mContext).overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
            
        } else if(v == mHeadArea) {
            mListener.onOpenHead();
            
        } else if(v == mThemeArea) {
            mListener.onOpenTheme();
            
        } else if(v == mMoreArea){
            mListener.onOpenMore();
            
        } else if(v == mAboutUsArea){
        	// While the time picker is open, about-us and logout are blocked so they cannot act
        	// under the picker.
        	if(!mIsAlarmShow) {
        		 mListener.onOpenAboutUs();
        	}
           
        } else if(v == mLogoutBtn) {
        	if (!mIsAlarmShow) {
    			showLogoutDialog();
			}
        }else if(v==mAlarmBtn){
        	// The alarm row, cancel and OK all toggle the picker; only OK also saves and
        	// reschedules the chosen time.
        	setAlarmLayout();
        }else if(v==mSetting_alarm_cancel){
        	setAlarmLayout();
        }else if(v==mSetting_alarm_ok){
        	setAlarmLayout();
        	setAlarmData();
        }
        else if(v==mServiceHotline){
        	callHotline();
        }
        
    }
	/**
	 * Starts a direct call to a fixed number; ACTION_CALL needs the CALL_PHONE permission at run
	 * time.
	 */
	private void callHotline() {
		Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel://4000000000"));
		mContext.startActivity(intent);
	}
    
    /**
     * Saves the wheel time and schedules one reminder at its next occurrence. For wheels at 21:00
     * when the clock shows 22:30, today's 21:00 is already past, so the date moves one day ahead
     * and the alarm fires tomorrow at 21:00.
     */
    private void setAlarmData(){
    	
    	int whour= mWheelView_hour.getCurrentItem();
		int wmin = mWheelView_min.getCurrentItem();

		mSetting_alarm_time.setText(GeneralTools.intTo2String(whour)+":"+GeneralTools.intTo2String(wmin));
		GeneralTools.dazhi("闹钟设置的时间--->"+whour+":"+wmin);
		// Stored as minutes of the day, e.g. 7:05 becomes 7*60+5 = 425.
		Preferences.putInt("my_alarm_id",whour*60+wmin);
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, whour);
		c.set(Calendar.MINUTE, wmin);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// time already passed today: schedule for tomorrow
		if(c.getTimeInMillis()<System.currentTimeMillis())
			c.add(Calendar.DAY_OF_MONTH, 1);
		
		// The previous pending alarm is cancelled first so only one reminder stays scheduled.
		removeAlarmManager(mContext);
		Intent intent=new Intent("com.gikoomlp.phone.gikoo.action.alarm.receiver");
		// Action, request code 0 and flags here must match removeAlarmManager's, so that its
		// PendingIntent refers to this same one and cancel removes it.
		PendingIntent pi = PendingIntent.getBroadcast(mContext,
			    0,
			    intent,
			    0);
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		// set is one-shot; RTC_WAKEUP wakes the device at the given wall-clock time to deliver the
		// broadcast.
		alarmManager.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
    
    }
  
    /**
     * Rebuilds the same broadcast PendingIntent as setAlarmData and cancels any alarm using it; it
     * works from mContext, not ctx.
     */
    public  void removeAlarmManager(Context ctx){
		Intent intent=new Intent("com.gikoomlp.phone.gikoo.action.alarm.receiver");
		PendingIntent pi = PendingIntent.getBroadcast(mContext,
			    0,
			    intent ,
			    0);
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pi);
      
    }
  
    /**
     * True while the time picker is visible; kept in step by setAlarmLayout and read by onClick.
     */
    private boolean mIsAlarmShow = false;
    /**
     * Toggles the picker with a slide-in or slide-out animation according to its current
     * visibility, updating mIsAlarmShow to match.
     */
    private void setAlarmLayout(){
		if(mAlarmLayout.getVisibility()!=View.VISIBLE){
			Animation pushIn =AnimationUtils.loadAnimation(mContext, R.anim.v4_anim_bottom_in_3s);
			mAlarmLayout.setAnimation(pushIn);
			mAlarmLayout.setVisibility(View.VISIBLE);
			mIsAlarmShow = true;
			
		}else{
			
			Animation pushOut = AnimationUtils.loadAnimation(mContext, R.anim.v4_anim_bottom_out_3s);
			mAlarmLayout.setAnimation(pushOut);
			mAlarmLayout.setVisibility(View.GONE);
			mIsAlarmShow = false;
		}
	}
    
    
    /**
     * Confirm runs logout after closing the dialog; cancel only closes it.
     */
    private void showLogoutDialog() {
        MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(mContext);
        builder.setTitle(ralrano.core.R.string.login_out_title);
        builder.setMessage(ralrano.core.R.string.login_out_msg);
        builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {

            @Override
            public void onPositiveClick(Dialog dialog) {
                dialog.dismiss();
                logout();
            }
        });
        builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, new MPSAlertInterface.NegativeClickListener() {

            @Override
            public void onNegativeClick(Dialog dialog) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
    
    /**
     * When the token-expired flag is set, the server call is skipped and the user goes straight to
     * login.
     */
    protected void logout() {
        boolean isDoTokenExpired = Preferences.getBoolean("do_token_expired", false);
        if(isDoTokenExpired){
            
            skipToLoginPager();
            return;
        }
        
        // A wait dialog still on screen is closed before being shown again for this request.
        if(mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }

        if(mDialog != null) {
            mDialog.show();
        }
        
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("device", Preferences.getString("device_id", ""));
        
        // Success and failure both end in skipToLoginPager, so the user is logged out locally
        // whatever the server answers.
        Response.Listener<JSONObject> successState = new Response.Listener<JSONObject>() {
            
            @Override
            public void onResponse(JSONObject response) {
                if(mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                skipToLoginPager();
            }
        };
        
        Response.ErrorListener errorState = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                skipToLoginPager();
            }
        };
        // Timeout is 3*60000 = 180000 ms; if the wait dialog is cancelled, the request is
        // cancelled and Volley delivers neither callback, so the user stays on this screen.
        mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHost() + "user/logout/", 
                params, 3*60000, true, successState, errorState);
    }

    /**
     * Order matters: stored user data is cleared and all tracked activities are finished before
     * the login page starts.
     */
    private void skipToLoginPager() {
        LoginTools.clearUserInfoOnLogoutSuccessed();
        
        AppManager.getAppManager().finishAllActivity();
        
        Intent intent;
        // Two packages use one login class; the others use the custom page when configured, else
        // the base page.
        if(AppConfig.getPackage().equals(AppConfig.PKG_STARBUCKS) ||
                AppConfig.QHTF_PACKAGE.equals(AppConfig.getPackage())) {
            intent = new Intent(mContext, MPSLoginPager_StarBucks.class);
        }else {
            if(AppConfig.isCustomLoginPage()) {
                intent = new Intent(mContext, MPSLoginPager_Custom.class);
            }else {
                intent = new Intent(mContext, BaseLoginPager.class);
            }
        }
        
        mContext.startActivity(intent);
    }
    
    /**
     * A non-empty URL shows the loaded image, using the default drawable while loading or on
     * failure; an empty one shows a name-based text avatar instead.
     */
    public void setUserHeader(String userIconUrl){
        if(!GeneralTools.isEmpty(userIconUrl)){
            mHeadIcon.setVisibility(View.VISIBLE);
            mHeadDefaultIcon.setVisibility(View.GONE);
            MPSImageLoader.showHttpImage(userIconUrl, mHeadIcon, R.drawable.user_default_icon, 
                    R.drawable.user_default_icon, R.drawable.user_default_icon);
        }else{
            mHeadIcon.setVisibility(View.GONE);
            mHeadDefaultIcon.setVisibility(View.VISIBLE);
            GeneralTools.showDefaultHeader(mHeadDefaultIcon, mShowName, true);
        }
    }
    
    /**
     * Counts of zero or below hide the badge; positive counts attach it to the title's left button
     * with red text on a white background.
     */
    public void setCountLabel(int unReadCount) {
        if (unReadCount <= 0) {
            mBadgeView.setVisibility(View.GONE);
        }else{
            mBadgeView.setVisibility(View.VISIBLE);
            mBadgeView.setBadgeCount(unReadCount);
            mBadgeView.setTargetView(mTitleLeftBtn);
            mBadgeView.setTextColor(Color.parseColor("#ff0000"));
            mBadgeView.setBackground(9, Color.parseColor("#ffffff"));
        }
    }
}
