package com.ralrano.model.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.homeinns.R;
import com.ralrano.model.home.MPSHomeSearchPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.BadgeView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class TabFindFragment extends Fragment implements View.OnClickListener{
	
	public final static String TAG = TabFindFragment.class.getSimpleName();
	
	private LinearLayout mRootLayout;
	private RelativeLayout mWendaLayout;
	private RelativeLayout mNewsLayout;
	private TabActionListener mTabActionListener;
	private VolleyRequestHelper mRequestHelper;
	private BadgeView mZhiliaoBadge;
	private BadgeView mNewsBadge;
	private int mZhiliaoCount;
	private boolean mNewsStatus;
	private TextView mWendaTV;
	private TextView mWendaTv2;
	private LinearLayout mNewsIconLayout;
	
	private RelativeLayout mSearch;
	
	@Override
	public void onAttach(Activity activity)
	{
		try {
			// Only an MPSMainPager host receives tab status changes. With any other host the
			// listener stays null and only the badges change.
			if(activity instanceof MPSMainPager)
			{
				mTabActionListener = (MPSMainPager)activity;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// This is inflated with no parent in onCreate so that initData can look up the child views
		// before onCreateView runs.
		mRootLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.tab_find_content_pager, null);
		initData();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root view is inflated once in onCreate and reused each time the view is recreated,
		// so it must be detached from its old parent first. Otherwise adding it to the new
		// container throws an IllegalStateException.
		ViewGroup parent = (ViewGroup) mRootLayout.getParent();
		if (parent != null) {
			parent.removeView(mRootLayout);
		}
		return mRootLayout;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// In this package the ZhiLiao pager opens every time this view is created, not only on a
		// tap.
		if (AppConfig.ITVALUE_PACKAGE.equals(AppConfig.getPackage())) {
			Intent intent = new Intent(getActivity(), MPSZhiLiaoPager.class);
			getActivity().startActivity(intent);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Both indicators refresh on every resume. News is skipped in the package where its entry
		// is hidden.
		getTotalZhiliaoCount();
		if(!AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)){
			getLatestNews();
		}
	}
	
	protected void initData()
	{
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		mZhiliaoBadge = new BadgeView(getActivity());
		mNewsBadge = new BadgeView(getActivity());
		mWendaLayout = (RelativeLayout) mRootLayout.findViewById(R.id.tab_find_wenda);
		mNewsLayout = (RelativeLayout) mRootLayout.findViewById(R.id.tab_find_news);
		
		mWendaLayout.setOnClickListener(this);
		mNewsLayout.setOnClickListener(this);
		
		mSearch = (RelativeLayout) mRootLayout.findViewById(R.id.home_search_img);
		mSearch.setOnClickListener(this);
		mWendaTV=(TextView) mRootLayout.findViewById(R.id.fish_wenda_tv);
		mWendaTv2 = (TextView) mRootLayout.findViewById(R.id.fish_wenda_tv2);
		mNewsIconLayout = (LinearLayout) mRootLayout.findViewById(R.id.news_icon_layout);
		if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)){
			mNewsIconLayout.setVisibility(View.VISIBLE);
			mNewsLayout.setVisibility(View.GONE);
			mWendaTV.setText("智库");
			mWendaTv2.setText("智库");
		}
		
	}

	@Override
	public void onClick(View v) {
		// Rapid repeat taps are ignored so that one tap starts one activity.
		if(!GKUtils.isFastDoubleClick()){
			if(v==mNewsLayout){
				Intent intent = new Intent(getActivity(), MPSNewsPager.class);
				getActivity().startActivity(intent);
				getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
			}else if(v==mWendaLayout){
				Intent intent = new Intent(getActivity(), MPSZhiLiaoPager.class);
				getActivity().startActivity(intent);
				getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
			}else if (v== mSearch) {
				Intent intent = new Intent(getActivity(), MPSHomeSearchPager.class);
				getActivity().startActivity(intent);
				getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
				
			}
		}
		
	}
	
	public void getTotalZhiliaoCount() {
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				int total = 0;
				if (response != null) {
					try {
						JSONObject detail = response.optJSONObject("detail");
						// If "detail" is absent, detail is null and the exception is caught,
						// leaving the dot as it was.
						total = detail.optInt("total");
						setZhiliaoDot(total);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if(statusCode == 401 || statusCode == 403){
						// Token过期，或者被踢下线
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
					}
				}
			}
		};
		String url = AppConfig.getHostV2() + "social/plane/relation/new-message/";
		mRequestHelper.getJSONObject4Get(url, 180000, true, listener, errorListener);
	}
	
	public void getLatestNews()
	{
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (response != null) {
					JSONArray results = response.optJSONArray("results");
					if(results != null && results.length() != 0){
						// The request asks for count=1 ordered by descending last_update_time, so
						// index 0 is the newest item.
						JSONObject latest = results.optJSONObject(0);
						String updateTimeString = latest.optString("last_update_time");
						// "kk" is the hour of day from 1 to 24. The string is read in the device's
						// default time zone.
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.getDefault());
						try {
							Date updateTime = formatter.parse(updateTimeString);
							//格式化之后转换为时间戳
							long updateT = updateTime.getTime();
							//获取之前保存过的加入新鲜事的时间加入时间戳
							long lastJoinT = Preferences.getLong("new_join_time", 0L);
							// The comparison is strict, so an update stamped exactly at the saved
							// join time counts as seen. With nothing saved the default is 0, so
							// any parsed time shows the dot.
							if(updateT > lastJoinT){
								setNewsDot(true);
							}else{
								setNewsDot(false);
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}
						
					}
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if(statusCode == 401 || statusCode == 403){
						// Token过期，或者被踢下线
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
					}
				}
			}
		};
		String url = AppConfig.getHost() + "news/mobile/?count=1&order=-last_update_time";
		mRequestHelper.getJSONObject4Get(url, 180000, true, listener, errorListener);
	}
	
	private void setZhiliaoDot(int count)
	{
		mZhiliaoCount = count;
		if(count > 0){
			mZhiliaoBadge.setBadgeDot(BadgeView.DotType.SMALL);
			int top = 0;
			// An 18dp right margin converted to pixels, e.g. 36px at density 2.0.
			int right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics());
			int bottom = 0;
			int left = 0;
			mZhiliaoBadge.setBadgeMargin(left, top, right, bottom);
			mZhiliaoBadge.setTargetView(mWendaLayout);
			mZhiliaoBadge.setBadgeGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		}else{
			// A count of zero or below hides the dot.
			mZhiliaoBadge.setVisibility(View.GONE);
		}
		if(mTabActionListener != null){
			// The tab shows its flag when either source has something new. This reads the news
			// state last stored by setNewsDot, so the field assignment above must come first.
			if(count > 0 || mNewsStatus){
				mTabActionListener.onTabFindStatusChanged(true);
			}else{
				mTabActionListener.onTabFindStatusChanged(false);
			}
		}
	}
	
	private void setNewsDot(boolean status)
	{
		mNewsStatus = status;
		if(status){
			mNewsBadge.setBadgeDot(BadgeView.DotType.SMALL);
			int top = 0;
			int right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics());
			int bottom = 0;
			int left = 0;
			mNewsBadge.setBadgeMargin(left, top, right, bottom);
			mNewsBadge.setTargetView(mNewsLayout);
			mNewsBadge.setBadgeGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		}else{
			mNewsBadge.setVisibility(View.GONE);
		}
		if(mTabActionListener != null){
			// This mirrors setZhiliaoDot and reads the count it last stored. Where news is never
			// fetched, mNewsStatus stays false and only the count decides.
			if(status || mZhiliaoCount > 0){
				mTabActionListener.onTabFindStatusChanged(true);
			}else{
				mTabActionListener.onTabFindStatusChanged(false);
			}
		}
	}
}
