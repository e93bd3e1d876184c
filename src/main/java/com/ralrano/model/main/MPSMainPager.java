/*
 * Hosts the app's main tabbed screen: a ViewPager of fragments paired by index with DynamicTabView
 * indicators, where an optional news tab is put first so every other tab shifts up by one. On
 * creation it registers with the static listener proxy, starts NetStateService, checks the app
 * version, sets up push and schedules a daily reminder alarm. Tab clicks, swipes and push flags
 * (static booleans read in onResume) all move pages with the same clear-then-highlight alpha
 * pattern. TabActionListener callbacks place badges over the tabs, and the back key asks for
 * confirmation before stopping the service and finishing.
 */
package com.ralrano.model.main;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;

import cn.jpush.android.api.JPushInterface;

import com.gikoomlp.phone.homeinns.R;
import com.ralrano.adapters.helper.FragmentViewPagerAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.app.MPSApplication;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnThemeChangeListener;
import com.ralrano.model.history.MPSHistoryFragment;
import com.ralrano.model.news.MPSNewsFragment;
import com.ralrano.model.task.MPSTaskFragment;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.services.NetStateService;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.Preferences;
import com.ralrano.views.DynamicTabView;
import com.ralrano.views.SettingUserView;

import ralrano.core.component.BadgeView;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 系统主界面
 */
public class MPSMainPager extends BaseActivity implements View.OnClickListener, TabActionListener {
	
	public static final String TAG = MPSMainPager.class.getSimpleName();
	/**
	 * Static proxy shared across the app; this activity adds itself in initViews, and onDestroy
	 * removes all registered listeners, not only this one.
	 */
	public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnThemeChangeListener.class);

	    private ViewPager mViewPager;

	    private FragmentViewPagerAdapter mAdapter;

	    /**
	     * Must stay index-aligned with mTabIndicators: pager page i belongs to indicator i, so
	     * both lists receive the news entry first or not at all.
	     */
	    private List<Fragment> mTabs = new ArrayList<Fragment>();

	    private List<DynamicTabView> mTabIndicators = new ArrayList<DynamicTabView>();

	    /**
	     * mTabNews is only looked up when the package check passes, so it stays null otherwise.
	     */
	    private DynamicTabView mTabTask, mTabTool, mTabFind, mTabMine, mTabNews;

	    /**
	     * Badges are created in initViews but only attached to a tab when a badge callback calls
	     * setTargetView.
	     */
	    private BadgeView mTaskBadge, mToolBadge, mFindBadge, mNewsBadge;

	    private MPSTaskFragment mTaskFragment;

	    private MPSHistoryFragment mHistoryFragment;

	    private TabToolFragment mToolFragment;

	    private TabFindFragment mFindFragment;

	    private MPSNewsFragment mNewsFragment;

	    private TabMineFragment mMineFragment;

	    /**
	     * Set from outside this class; onResume handles at most one per resume in the order task,
	     * Zhiliao, history, clearing the flag it acts on.
	     */
	    public static boolean jpushOpenTask = false, jpushOpenZhiliao = false, jpushOpenHistory = false;

	    private int mTotalCount;

	    private int mTaskCount;

	    private int mZhiliaoCount;

	    /**
	     * Static, so it outlives this activity; onDestroy clears it.
	     */
	    public static List<String> mHasSubmitCommentNoticeIds = new ArrayList<String>();

	    public int getTotalCount() {
	        return mTotalCount;
	    }

	    public void setTotalCount(int totalCount) {
	        this.mTotalCount = totalCount;
	    }

	    public int getTaskCount() {
	        return mTaskCount;
	    }

	    public void setTaskCount(int taskCount) {
	        this.mTaskCount = taskCount;
	    }

	    public int getZhiliaoCount() {
	        return mZhiliaoCount;
	    }

	    public void setZhiliaoCount(int zhiliaoCount) {
	        this.mZhiliaoCount = zhiliaoCount;
	    }
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.mps_new_main_pager);

	        // initViews looks views up by id, so it must run after setContentView.
	        initViews();
	    }
	    

	    private void initViews() {
	    	listeners.addListener(this);
	        mTaskBadge = new BadgeView(this);
	        mToolBadge = new BadgeView(this);
	        mFindBadge = new BadgeView(this);
	        mNewsBadge = new BadgeView(this);

	        // Within this class the service is stopped only from the confirmed back-key dialog.
	        startService(new Intent(this, NetStateService.class));
	        GeneralTools.checkAPKVersion(this);
	        // JPush push service
	        GeneralTools.initPush(this); 
	        // Runs on every creation; setAlarmData cancels the previous alarm before scheduling,
	        // so repeated creation leaves a single pending alarm.
	        setAlarmData();

	        mViewPager = (ViewPager) findViewById(R.id.tab_viewpager);
	        mTabTask = (DynamicTabView) findViewById(R.id.tab_task_view);
	        mTabTool = (DynamicTabView) findViewById(R.id.tab_tool_view);
	        mTabFind = (DynamicTabView) findViewById(R.id.tab_find_view);
	        mTabMine = (DynamicTabView) findViewById(R.id.tab_mine_view);

	        mTabTask.setOnClickListener(this);
	        mTabTool.setOnClickListener(this);
	        mTabFind.setOnClickListener(this);
	        mTabMine.setOnClickListener(this);
	        
	        // add for homeinns
	        if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
	        	mTabNews = (DynamicTabView) findViewById(R.id.tab_news_view);
	        	mTabNews.setVisibility(View.VISIBLE);
	        	mTabNews.setOnClickListener(this);
	        	mTabTask.updateTabText(getString(ralrano.core.R.string.menu_task));
	        	// Added before the other indicators so the news tab sits at index 0 and task moves
	        	// to index 1.
	        	mTabIndicators.add(mTabNews);
	        }

	        mTabIndicators.add(mTabTask);
	        mTabIndicators.add(mTabTool);
	        mTabIndicators.add(mTabFind);
	        mTabIndicators.add(mTabMine);

	        mTaskFragment = (MPSTaskFragment) Fragment.instantiate(this, MPSTaskFragment.class.getCanonicalName());
	        // The history fragment is not added to mTabs; changePageFragment swaps it into the
	        // task slot on demand.
	        mHistoryFragment = (MPSHistoryFragment) Fragment.instantiate(this, MPSHistoryFragment.class.getCanonicalName());
	        mToolFragment = (TabToolFragment) Fragment.instantiate(this, TabToolFragment.class.getCanonicalName());
	        mFindFragment = (TabFindFragment) Fragment.instantiate(this, TabFindFragment.class.getCanonicalName());
	        mMineFragment = (TabMineFragment) Fragment.instantiate(this, TabMineFragment.class.getCanonicalName());

	        // add for homeinns
	        if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
	        	mNewsFragment = (MPSNewsFragment) Fragment.instantiate(this, MPSNewsFragment.class.getCanonicalName());
	        	mTabs.add(mNewsFragment);
	        }

	        mTabs.add(mTaskFragment);
	        mTabs.add(mToolFragment);
	        mTabs.add(mFindFragment);
	        mTabs.add(mMineFragment);

	        // Index 0 is the news tab when present, otherwise the task tab.
	        mTabIndicators.get(0).updateTabAlpha(1.0f);

	        // A limit of size - 1 keeps every page retained on both sides, so once built each
	        // fragment's view survives paging and can be read by getView() in onClick and the
	        // scroll listener.
	        mViewPager.setOffscreenPageLimit(mTabIndicators.size() - 1);
	        mAdapter = new FragmentViewPagerAdapter(getSupportFragmentManager(), mViewPager, mTabs);

	        mAdapter.setOnExtraPageChangeListener(new FragmentViewPagerAdapter.OnExtraPageChangeListener() {
	            @Override
	            public void onExtraPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	                // Offset is zero when resting on a page, including the last one, so position +
	                // 1 is only read while a real neighbour is scrolling in. Example: halfway from
	                // page 1 to 2 (offset 0.5) both tabs and both pages sit at alpha 0.5; at 0.25
	                // the left is 0.75 and the right 0.25.
	                if (positionOffset > 0) {
	                    DynamicTabView left = mTabIndicators.get(position);
	                    DynamicTabView right = mTabIndicators.get(position + 1);
	                    left.updateTabAlpha(1 - positionOffset);
	                    right.updateTabAlpha(positionOffset);

	                    Fragment leftFrg = mTabs.get(position);
	                    Fragment rightFrg = mTabs.get(position + 1);
	                    leftFrg.getView().setAlpha(1 - positionOffset);
	                    rightFrg.getView().setAlpha(positionOffset);
	                }
	            }
	        });

	    }

	    /**
	     * 切换首页四个标签的详情页面
	     */
	    public void changePageFragment(String fragmentName) {
	    	// The task slot is index 1 when the news tab is first, else 0; "task" or "history"
	    	// puts that fragment into the slot through the adapter, and any other name does
	    	// nothing.
	    	int offsetPosition = 0;
	        // add for homeinns
	        if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
	        	offsetPosition ++;
	        } 

	        if ("task".equals(fragmentName)) {
	            mAdapter.changePageFragment(offsetPosition, mTaskFragment);
	        } else if ("history".equals(fragmentName)) {
	            mAdapter.changePageFragment(offsetPosition, mHistoryFragment);
	        }
	    }

	    @Override
	    protected void onResume() {
	        super.onResume();
	        // Same task-slot index as in changePageFragment.
	        int offsetPosition = 0;
	        // add for homeinns
	        if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
	        	offsetPosition ++;
	        } 

	        // Paired with JPushInterface.onPause in onPause.
	        JPushInterface.onResume(this);
	        if (jpushOpenTask) {
	            jpushOpenTask = false;
	            // Clears every indicator before lighting the task slot, so only one tab looks
	            // selected.
	            resetOtherTabs();
	            mTabIndicators.get(offsetPosition).updateTabAlpha(1.0f);
	            // 推送冷启动时页面还没有视图，视图建好时本就不透明
	            if (mTabs.get(offsetPosition).getView() != null) {
	                mTabs.get(offsetPosition).getView().setAlpha(1.0f);
	            }
	            // false jumps straight to the page without a scroll animation.
	            mViewPager.setCurrentItem(offsetPosition, false);
	            // Puts the task fragment back into the slot, replacing the history fragment if a
	            // history push put it there.
	            changePageFragment("task");
	        } else if (jpushOpenZhiliao) {
	           jpushOpenZhiliao = false;
	           Intent intent = new Intent();
	           // Opens MPSZhiLiaoPager on top without changing the selected tab.
	           intent.setClass(this, MPSZhiLiaoPager.class);
	           startActivity(intent);
	        } 
	 
	        //点击推送消息跳转
	        else if (jpushOpenHistory) {
	            jpushOpenHistory = false;
	            resetOtherTabs();
	            mTabIndicators.get(offsetPosition).updateTabAlpha(1.0f);
	            // 推送冷启动时页面还没有视图，视图建好时本就不透明
	            if (mTabs.get(offsetPosition).getView() != null) {
	                mTabs.get(offsetPosition).getView().setAlpha(1.0f);
	            }
	            mViewPager.setCurrentItem(offsetPosition, false);
	            // Shows history inside the task slot rather than as a tab of its own.
	            changePageFragment("history");
	        }
	    }

	    @Override
	    protected void onPause() {
	        super.onPause();
	        JPushInterface.onPause(this);
	        
	    }

	    @Override
	    protected void onDestroy() {
	        super.onDestroy();
	        // Static fields outlive the activity, so shared state is cleared here.
	        listeners.removeAllListeners();
	        mHasSubmitCommentNoticeIds.clear();
	    }

	    @Override
	    protected void onNewIntent(Intent intent) {
	        // Only stores the intent for later getIntent() calls; push navigation is driven by the
	        // static flags read in onResume.
	        setIntent(intent);
	    }

	    @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	        // Case 0 takes the camera photo URI kept by SettingUserView and case 1 the URI of a
	        // picked image; both call GeneralTools.cropSystem with 2, the case that then reads the
	        // returned bitmap.
	        switch (requestCode) {
	            case 0:
	                Uri photoUri = SettingUserView.getPhotoUri();
	                if (photoUri != null) {
	                    GeneralTools.cropSystem(photoUri, 2, this);
	                }

	                break;
	            case 1:
	                if (data != null) {
	                    GeneralTools.cropSystem(data.getData(), 2, this);
	                }

	                break;
	            case 2:
	                if (data != null) {
	                    Bundle extras = data.getExtras();
	                    // Returns without reaching super.onActivityResult when the crop result
	                    // carries no extras.
	                    if (extras == null)
	                        return;

	                    // 取出相机截图数据
	                    Bitmap cameraBitmap = extras.getParcelable("data");

	                    // 保存为 JPEG 文件
	                    String path = "Android/data/" + AppConfig.getPackage()
	                            + "/files/img/";
	                    // The pattern gives a 14-digit local timestamp to the second, plus ".jpg",
	                    // as the file name.
	                    SimpleDateFormat format = new SimpleDateFormat(
	                            "yyyyMMddHHmmss", Locale.getDefault());
	                    String filename = format.format(System.currentTimeMillis()) + ".jpg";
	                    GeneralTools.saveBitmap2JPEG(cameraBitmap, path, filename);
	                }
	                break;
	            default:
	                super.onActivityResult(requestCode, resultCode, data);
	        }
	    }

	    // 返回退出登录
	    @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        // Repeat count 0 shows the dialog once per press, not again for auto-repeated key
	        // events while held.
	        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
	            MPSAlert2BDialog.Builder build = new MPSAlert2BDialog.Builder(this);
	            build.setTitle(ralrano.core.R.string.login_out_title);
	            build.setMessage(ralrano.core.R.string.login_out_message);
	            build.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
	                @Override
	                public void onPositiveClick(Dialog dialog) {
	                    dialog.dismiss();
	                    // Resets the application-wide flag before leaving.
	                    MPSApplication.hasShowSuperGuide = false;
	                    stopService(new Intent(MPSMainPager.this, NetStateService.class));
	                    finish();
	                }
	            });
	            build.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
	            build.create().show();
	        }
	        // Every back key, repeats included, is reported handled, so the default back action
	        // never closes the screen; the only way out is the dialog's confirm button. Other keys
	        // go to super.
	        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	    }

	    /**
	     * 设置每日提醒闹钟
	     */
	    private void setAlarmData() {
	    	// stored as minutes of the day, default 21:00
	    	int alarmTime = Preferences.getInt("my_alarm_id", -1);
	    	// -1 means no stored value; the default 21:00 is then written as 21 * 60 + 0 = 1260.
	    	int hour = 21;
	    	int minute = 0;
	    	if (alarmTime == -1) {
	    		Preferences.putInt("my_alarm_id", hour * 60 + minute);
	    	} else {
	    		// Splits minutes-of-day back into hour and minute, e.g. 1290 gives 21:30.
	    		hour = alarmTime / 60;
	    		minute = alarmTime % 60;
	    	}
	    	
	    	Calendar c = Calendar.getInstance();
	        c.set(Calendar.HOUR_OF_DAY, hour);
	        c.set(Calendar.MINUTE, minute);
	        c.set(Calendar.SECOND, 0);
	        c.set(Calendar.MILLISECOND, 0);
	        	    	
	    	// If today's time has passed the alarm moves to tomorrow, e.g. at 22:00 with a 21:00
	    	// setting it fires at 21:00 the next day.
	    	if (c.getTimeInMillis() < System.currentTimeMillis()) {
	    		c.add(Calendar.DATE, 1);
	    	}
	    	
	        removeAlarmManager(this);
	        Intent intent = new Intent("com.gikoomlp.phone.gikoo.action.alarm.receiver");
	        // Same action and request code 0 as in removeAlarmManager, so both build matching
	        // PendingIntents and cancel finds this one.
	        PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, 0);
	        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);	        
	        
	        // set() schedules one delivery that can wake the device; it does not repeat, so the
	        // next alarm depends on this method running again.
	        alarmManager.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
	    }
	    
	    /**
	     * Cancels the alarm scheduled by setAlarmData by rebuilding an equal broadcast
	     * PendingIntent from this activity.
	     */
	    public void removeAlarmManager(Context ctx) {
	        Intent intent = new Intent("com.gikoomlp.phone.gikoo.action.alarm.receiver");
	        PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, 0);
	        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
	        alarmManager.cancel(pi);
	    }

		@Override
		public void onClick(View view) {
			int offsetPosition = 0;
	        // add for homeinns
	        if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
	        	offsetPosition ++;
	        } 
			switch (view.getId()) {
	        // The news tab is always page 0 and is only visible, and so clickable, when the
	        // package check passes.
	        case R.id.tab_news_view:
	        	resetOtherTabs();
	            mTabIndicators.get(0).updateTabAlpha(1.0f);
	            // getView() is read without a null check, relying on the offscreen limit set in
	            // initViews to keep the page view.
	            mTabs.get(0).getView().setAlpha(1.0f);
	            mViewPager.setCurrentItem(0, false);
	        	break;
	        	
	        case R.id.tab_task_view:
	            resetOtherTabs();
	            mTabIndicators.get(offsetPosition).updateTabAlpha(1.0f);
	            mTabs.get(offsetPosition).getView().setAlpha(1.0f);
	            mViewPager.setCurrentItem(offsetPosition, false);
	            break;
	        case R.id.tab_tool_view:
	        	resetOtherTabs();
	            // Tool, find and mine follow the task slot, e.g. with the news tab present tool is
	            // page 2 and mine page 4.
	            mTabIndicators.get(offsetPosition + 1).updateTabAlpha(1.0f);
	            mTabs.get(offsetPosition + 1).getView().setAlpha(1.0f);
	            mViewPager.setCurrentItem(offsetPosition + 1, false);
	            break;
	        case R.id.tab_find_view:
	        	resetOtherTabs();
	            mTabIndicators.get(offsetPosition + 2).updateTabAlpha(1.0f);
	            mTabs.get(offsetPosition + 2).getView().setAlpha(1.0f);
	            mViewPager.setCurrentItem(offsetPosition + 2, false);
	            break;
	        case R.id.tab_mine_view:
	        	resetOtherTabs();
	            mTabIndicators.get(offsetPosition + 3).updateTabAlpha(1.0f);
	            mTabs.get(offsetPosition + 3).getView().setAlpha(1.0f);
	            mViewPager.setCurrentItem(offsetPosition + 3, false);
	            break;
	        default:
	            break;
	        }
		}

	    /**
	     * Sets every indicator, the target included, to alpha 0; callers then raise the chosen one
	     * to 1. Page view alpha is left as is.
	     */
	    private void resetOtherTabs() {
	        for (int i = 0; i < mTabIndicators.size(); i++) {
	            mTabIndicators.get(i).updateTabAlpha(0);
	        }
	    }

	   
		@Override
		public void onTabTaskCountChanged(int count) {
			mTaskBadge.setBadgeCount(count);
	        int width = mTabTask.getWidth();
	        float iconWidth = mTabTask.getIconWidth();
	        int badgeRadius = mTaskBadge.getBadgeRadius();
	        // Centres the icon in the tab and pulls the badge in by its radius to sit at the
	        // icon's right edge, e.g. width 180, icon 60, radius 10 gives (180 - 60) / 2 - 10 = 50
	        // px.
	        int rightPxMargin = (int) ((width - iconWidth) / 2 - badgeRadius);
	        // A top margin of 2 px for the count badge, against 10 px for the dot badges below.
	        mTaskBadge.setBadgePxMargin(0, 2, rightPxMargin, 0);
	        mTaskBadge.setTargetView(mTabTask);
		}

		@Override
		public void onTabToolStatusChanged(boolean status) {
       	 	// false hides the dot with GONE; true sets a small dot and attaches it to the tool
       	 	// tab.
       	 	if (!status) {
	            mToolBadge.setVisibility(View.GONE);
	        } else {
	        	mToolBadge.setBadgeDot(BadgeView.DotType.SMALL);
		        int width = mTabTool.getWidth();
		        float iconWidth = mTabTool.getIconWidth();
		        int badgeRadius = mTaskBadge.getBadgeRadius();
		        int rightPxMargin = (int) ((width - iconWidth) / 2 - badgeRadius);
		        mToolBadge.setBadgePxMargin(0, 10, rightPxMargin, 0);
		        mToolBadge.setTargetView(mTabTool);
	        }
		}

		@Override
		public void onTabFindStatusChanged(boolean status) {
			// Same hide-or-show dot logic as the tool tab, applied to the find tab.
			if (!status) {
				mFindBadge.setVisibility(View.GONE);
			} else {
				mFindBadge.setBadgeDot(BadgeView.DotType.SMALL);
				int width = mTabFind.getWidth();
				float iconWidth = mTabFind.getIconWidth();
				int badgeRadius = mTaskBadge.getBadgeRadius();
				int rightPxMargin = (int) ((width - iconWidth) / 2 - badgeRadius);
				mFindBadge.setBadgePxMargin(0, 10, rightPxMargin, 0);
				mFindBadge.setTargetView(mTabFind);
	        }			
		}

		@Override
		public void onTabNewsStatusChanged(boolean status) {
			if (!status) {
				mNewsBadge.setVisibility(View.GONE);
			} else {
				mNewsBadge.setBadgeDot(BadgeView.DotType.SMALL);
				// mTabNews is only assigned when the news tab is enabled in initViews.
				int width = mTabNews.getWidth();
				float iconWidth = mTabNews.getIconWidth();
				int badgeRadius = mNewsBadge.getBadgeRadius();
				int rightPxMargin = (int) ((width - iconWidth) / 2 - badgeRadius);
				mNewsBadge.setBadgePxMargin(0, 10, rightPxMargin, 0);
				mNewsBadge.setTargetView(mTabNews);
			}
		}
		
	   
}
