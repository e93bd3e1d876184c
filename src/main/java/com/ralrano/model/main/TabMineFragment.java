/*
 * Builds a profile tab that shows a header with avatar, name and three score figures, a ranking
 * list, and a footer that expands or collapses the list. onCreate inflates the root layout once,
 * and initData wires all views before starting getGEIInfo. That request fills the header and
 * stores rank and value in the "gei" preferences. Only when it succeeds does it start
 * getGeiRankDatas, which fills the shared mGeiRankList with up to five "around_me" entries and
 * keeps "rank_detail" for expansion. Footer clicks then swap the list contents between those two
 * arrays in place, and the static listener proxy lets other code push a new avatar URL through
 * onHeadChanged.
 */
package com.ralrano.model.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.homeinns.R;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnHeadChangeListener;
import com.ralrano.model.admin.main.MPSSuperPager;
import com.ralrano.model.mobiletask.MPSMobileTaskPager;
import com.ralrano.model.settings.MPSSettingPager;
import com.ralrano.model.settings.MPSUserSettingPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.mechat.mechatlibrary.MCClient;
import com.mechat.mechatlibrary.MCOnlineConfig;
import com.mechat.mechatlibrary.MCUserConfig;

import ralrano.core.component.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click handler for every clickable view it wires up, and as the OnHeadChangeListener
 * registered on the static proxy.
 */
public class TabMineFragment extends Fragment implements View.OnClickListener,
		OnHeadChangeListener {

	/**
	 * Also passed to AppConfig.getRequestHelper, so the request helper is obtained under this
	 * class's simple name.
	 */
	public static final String TAG = TabMineFragment.class.getSimpleName();

	private VolleyRequestHelper mRequestHelper;
	private RoundedImageView mHeadIcon;
	private TextView mName;
	private TextView mIcon;

	private TextView mGEIScore;
	private TextView mGeiConut;
	private TextView mGeiRanktv;

	private ImageView mSettingIcon;
	private ImageView mMeChatIcon;

	private ListView mRankList;
	private View mHeadView;
	private View mFootView;
	private RelativeLayout mRootLayout;
	private RelativeLayout mGoAdmin;
	private RelativeLayout mUserLayout;
	//封装底部按钮类布局
	private LinearLayout mFootClickLayout;
	private RelativeLayout mFootGoAdmin;
	private ImageView mFootIcon;
	private TextView mFootName;
	

	/**
	 * The adapter is built over this same list object, so clearing and refilling it followed by
	 * notifyDataSetChanged is enough to change the rows.
	 */
	private List<JSONObject> mGeiRankList = new ArrayList<JSONObject>();
	private MineGeiRankAdapter mRankAdapter;
	private JSONArray mRankArray;	//保存前5数据
	private JSONArray mRank30; 	//保存前30数据
	/**
	 * Records which of the two footer states is showing, so a footer click knows whether to expand
	 * or collapse.
	 */
	private boolean mIsShowAll = false;
	/**
	 * These three values are written only by a successful summary response and are then shown and
	 * persisted.
	 */
	private float geiValue;
	private int rankValue;
	private int totalValue;

	/**
	 * Read from preferences in initData and read again on each admin-entry click, so a click
	 * always uses the current permission values.
	 */
	boolean mIsAdmin ;
	boolean mIsMobileTask ;
	
	/**
	 * Static, so it is shared by every instance of this fragment; onDestroy clears all of its
	 * listeners, not only this one.
	 */
	public static MPSMonitorProxy listeners = new MPSMonitorProxy(
			OnHeadChangeListener.class);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listeners.addListener(this);
		// Inflated here with no parent so the same view tree outlives view recreation;
		// onCreateView hands back this instance instead of inflating again.
		mRootLayout = (RelativeLayout) LayoutInflater.from(getActivity())
				.inflate(R.layout.tab_mine_content_pager, null);
		initData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A view can have only one parent, so it is detached from the previous container before
		// being returned; otherwise adding it again would throw IllegalStateException.
		ViewGroup parent = (ViewGroup) mRootLayout.getParent();
		if (parent != null) {
			parent.removeView(mRootLayout);
		}

		return mRootLayout;
	}

	protected void initData() {
		mRequestHelper = AppConfig.getRequestHelper(TAG);

		mRankList = (ListView) mRootLayout.findViewById(R.id.gei_lv);

		mHeadView = LayoutInflater.from(getActivity()).inflate(
				R.layout.tab_mine_content_head, null);
		mHeadIcon = (RoundedImageView) mHeadView
				.findViewById(R.id.tab_mine_icon_headIcon);
		mIcon = (TextView) mHeadView.findViewById(R.id.tab_mine_icon_tv);
		mName = (TextView) mHeadView.findViewById(R.id.tab_mine_username);

		mGEIScore = (TextView) mHeadView.findViewById(R.id.tab_mine_gei_score);
		mGeiConut = (TextView) mHeadView.findViewById(R.id.tab_mine_gei_conut);
		mGeiRanktv = (TextView) mHeadView.findViewById(R.id.tab_mine_gei_rank);
		mUserLayout = (RelativeLayout) mHeadView
				.findViewById(R.id.tab_mine_user_layout);
		mUserLayout.setOnClickListener(this);

		// The header is added before setAdapter because older ListView versions reject
		// addHeaderView once an adapter is set.
		mRankList.addHeaderView(mHeadView);
		// An empty "icon" preference makes setUserHeader fall back to the generated default header
		// instead of loading an image.
		setUserHeader(Preferences.getString("icon", ""));
		mName.setText(AppConfig.getShowName());
		mSettingIcon = (ImageView) mRootLayout
				.findViewById(R.id.tab_mine_setting);
		mMeChatIcon = (ImageView) mRootLayout
				.findViewById(R.id.tab_mine_meichat);

		mSettingIcon.setOnClickListener(this);
		mMeChatIcon.setOnClickListener(this);

		// The chat icon is made visible only for one package configuration; otherwise it keeps its
		// layout default.
		if(AppConfig.getPackage() == AppConfig.GIKOO_PACKAGE){
			mMeChatIcon.setVisibility(View.VISIBLE);
		}

		
		//封装到foot布局中
		mFootView = LayoutInflater.from(getActivity()).inflate(
				R.layout.v4_gei_rank_item_foot, null);
		mFootName = (TextView) mFootView.findViewById(R.id.tv_bottom_name);
		mFootGoAdmin = (RelativeLayout) mFootView.findViewById(R.id.foot_mine_toadmin);
		mFootName.setText(R.string.gei_user_rank_show_30);
		mFootIcon = (ImageView) mFootView.findViewById(R.id.type_bottom_icon);
		mFootClickLayout = (LinearLayout) mFootView.findViewById(R.id.gei_rank_bottom_layout);
		mFootClickLayout.setOnClickListener(this);
		mFootGoAdmin.setOnClickListener(this);
		// The footer stays hidden until rank data arrives, and getGeiRankDatas shows it only when
		// "around_me" has at least one entry.
		mRankList.addFooterView(mFootView);
		
		//稍后加载玩底部
		mFootView.setVisibility(View.GONE);
		
		// This empty object has no "user_name", so the adapter renders it with the empty-state
		// layout until real rows replace it.
		mGeiRankList.add(new JSONObject());// 占位view
		mRankAdapter = new MineGeiRankAdapter(getActivity(), mGeiRankList);
		mRankList.setAdapter(mRankAdapter);
		
		mGoAdmin = (RelativeLayout) mRootLayout
				.findViewById(R.id.tab_mine_toadmin);
		mIsAdmin = Preferences.getBoolean("admin_permisson", false);
		mIsMobileTask = Preferences.getBoolean("can_plan",false);
		
		// The admin entry is shown when either permission is set; a click later decides which
		// screen to open.
		if (!mIsAdmin && !mIsMobileTask) {
			mGoAdmin.setVisibility(View.GONE);
		} else {
			mGoAdmin.setVisibility(View.VISIBLE);
		}
		mGoAdmin.setOnClickListener(this);

	
		getGEIInfo();

	}

	//设置用户头像
	public void setUserHeader(String headUrl) {
		// A non-empty URL shows the rounded image view and loads it with the default icon for
		// every fallback state; otherwise the text view shows a default header built from the
		// display name.
		if (!GeneralTools.isEmpty(headUrl)) {
			mHeadIcon.setVisibility(View.VISIBLE);
			mIcon.setVisibility(View.GONE);
			MPSImageLoader.showHttpImage(headUrl, mHeadIcon,
					R.drawable.user_default_icon,
					R.drawable.user_default_icon,
					R.drawable.user_default_icon);
		} else {
			mHeadIcon.setVisibility(View.GONE);
			mIcon.setVisibility(View.VISIBLE);
			GeneralTools.showDefaultHeader(mIcon, AppConfig.getShowName(), true);

		}
	}
	
	//首页GEI获取
	public void getGEIInfo() {
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if(response != null){
					try {
						GeneralTools.dazhi("gei---->" + response.toString());
						JSONObject detailJson = response.optJSONObject("detail");
						if (detailJson != null) {
							// optDouble yields NaN when "gei" is missing, and Math.round(NaN)
							// gives 0; for 87.6 the header shows 88.
							geiValue = (float) detailJson.optDouble("gei");
							rankValue = detailJson.optInt("rank");
							totalValue = detailJson.optInt("total_users");
							mGEIScore.setText(getString(R.string.goldfish_mine_gei_score,(Math.round(geiValue))));
							mGeiConut.setText(getString(R.string.goldfish_mine_gei_count) + totalValue);
							mGeiRanktv.setText(getString(R.string.goldfish_mine_gei_rank) + rankValue);

							//存储gei排名
							SharedPreferences spf = getActivity().getSharedPreferences("gei", Context.MODE_PRIVATE);
							String ueId = Preferences.getString("ue_id","");
							spf.edit().putInt("gei_rank"+ueId, rankValue)
									.commit();
							spf.edit().putFloat("gei_value"+ueId, geiValue)
									.commit();
							//get gei rank data
							getGeiRankDatas();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				if (error != null) {
					if(error.networkResponse != null){
						int code = error.networkResponse.statusCode;
						// Only 401 and 403 lead to the token-expired alert; other failures leave
						// the screen as it is.
						if(code == 401||code == 403){
							LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
						}
					}
				}
			}
		};
		String urlGetGEI = AppConfig.getHostV2()
				+ "statistic/gei/";

		// The second argument evaluates to 180000; the same value is used for the rank request.
		mRequestHelper.getJSONObject4Get(urlGetGEI, 3 * 60 * 1000, true,
				listener, errorListener);
	}
	
	//首页get gei rank数据
	private void getGeiRankDatas() {

		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					if (response != null) {
						JSONObject detailJson = response.optJSONObject("detail");
						// "around_me" supplies the collapsed view and "rank_detail" the expanded
						// one; either may be null if absent.
						mRankArray = detailJson.optJSONArray("around_me");
						mRank30 = detailJson.optJSONArray("rank_detail");
						// When "around_me" is missing or empty, the placeholder row stays and the
						// footer stays hidden.
						if(mRankArray != null && mRankArray.length() > 0){
							mGeiRankList.clear();
							for (int i = 0; i < mRankArray.length(); i++) {
								if(i < 5){
									mGeiRankList.add(mRankArray.getJSONObject(i));
								}
							}
							// The new adapter wraps the same mGeiRankList, so later in-place
							// updates still reach it through mRankAdapter.
							mRankAdapter = new MineGeiRankAdapter(getActivity(), mGeiRankList);
							mRankList.setAdapter(mRankAdapter);
							mFootView.setVisibility(View.VISIBLE);
							
							// 有权限时管理入口移到底部
							if (mIsAdmin || mIsMobileTask) {
								mGoAdmin.setVisibility(View.GONE);
								mFootGoAdmin.setVisibility(View.VISIBLE);
							} else {
								mFootGoAdmin.setVisibility(View.GONE);
							}
						}
					}
				} catch (Exception e) {
				}

			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				if (error != null) {
					if(error.networkResponse != null){
						int code = error.networkResponse.statusCode;
						if(code == 401||code == 403){
							LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
						}
					}
				}
			}
		};
		String urlGetGeiRank = AppConfig.getHostV2()
				+ "statistic/gei/rank_detail_ex/";

		mRequestHelper.getJSONObject4Get(urlGetGeiRank, 3 * 60 * 1000, true,
				listener, errorListener);
	}
	//底部现显示全部
	private void showAllGeiRank(){
		try {
			// This does nothing until a rank response has stored "rank_detail"; when it is set,
			// every entry is shown.
			if (mRank30 != null){
				mGeiRankList.clear();
				for (int i = 0; i < mRank30.length(); i++) {
					mGeiRankList.add(mRank30.getJSONObject(i));
				}
				mRankAdapter.notifyDataSetChanged();
				// Position 0 is the header view, so selection 1 scrolls to the first ranking row.
				mRankList.setSelection(1);
				mFootIcon.setImageResource(R.drawable.ic_v4_arrow_up_white);
				mFootName.setText(ralrano.core.R.string.gei_user_rank_show_less);
				mIsShowAll = true;
			}
		} catch (Exception e) {
		}

	}
	//底部显示5条
	private void showLessGeiRank(){
		try {
			mGeiRankList.clear();
			// The footer, and with it this path, becomes visible only after mRankArray held at
			// least one entry. At most its first five entries are shown again.
			for (int i = 0; i < mRankArray.length(); i++) {
				if(i < 5){
					mGeiRankList.add(mRankArray.getJSONObject(i));
				}
			}
			mRankAdapter.notifyDataSetChanged();
			// Selection 0 scrolls back to the header.
			mRankList.setSelection(0);
			mFootIcon.setImageResource(R.drawable.ic_v4_arrow_down_white);
			mFootName.setText(R.string.gei_user_rank_show_30);
			mIsShowAll = false;
		} catch (Exception e) {
		}

	}

	@Override
	public void onClick(View v) {
		// Clicks that GKUtils reports as a fast double click are ignored for every view.
		if (!GKUtils.isFastDoubleClick()) {
			if (v == mGoAdmin||v == mFootGoAdmin) {
				// get latest state of Perference
				mIsAdmin = Preferences.getBoolean("admin_permisson", false);
				mIsMobileTask = Preferences.getBoolean("can_plan",false);
				// Admin permission takes precedence over mobile-task permission; if neither is set
				// any longer, the click opens nothing.
				if (mIsAdmin) { // 有管理权限直接到管理端
					Intent intent = new Intent(getActivity(),
							MPSSuperPager.class);
					startActivity(intent);
					getActivity().overridePendingTransition(
							R.anim.v4_anim_right_in_3s,
							R.anim.v4_anim_zoomout_95p_3s);
				} else if (mIsMobileTask) { // 没有管理权限转到mobileTask
					Intent intent = new Intent(getActivity(),
							MPSMobileTaskPager.class);
					startActivity(intent);
					getActivity().overridePendingTransition(
							R.anim.v4_anim_right_in_3s,
							R.anim.v4_anim_zoomout_95p_3s);
				}

			} else if(v == mFootClickLayout){
				if (mIsShowAll) {
					showLessGeiRank();
				} else {
					showAllGeiRank();
				}
			}else if (v == mUserLayout) {
				Intent intent = new Intent(getActivity(),MPSUserSettingPager.class);
				startActivity(intent);
				getActivity().overridePendingTransition(
						R.anim.v4_anim_right_in_3s,
						R.anim.v4_anim_zoomout_95p_3s);
			} else if (v == mSettingIcon) {
				Intent intent = new Intent(getActivity(),MPSSettingPager.class);
				startActivity(intent);
				getActivity().overridePendingTransition(
						R.anim.v4_anim_right_in_3s,
						R.anim.v4_anim_zoomout_95p_3s);
			} else if (v == mMeChatIcon) {
				// 传递用户信息，在聊天界面展示
				MCOnlineConfig onlineConfig = new MCOnlineConfig();
				MCUserConfig mcUserConfig = new MCUserConfig();
				Map<String, String> userinfo = new HashMap<String, String>();
				userinfo.put("realName", AppConfig.getShowName());
				// The app name comes from another module's resources and is prefixed to the
				// display name.
				userinfo.put("appNickName", getString(com.zf.myzxing.R.string.app_name)
						+ " " + AppConfig.getShowName());
				userinfo.put("tel", Preferences.getString("phone", ""));

				Map<String, String> userinfoExtra = new HashMap<String, String>();
				PackageManager pm;
				try {
					pm = getActivity().getPackageManager();
					PackageInfo pinfo = pm.getPackageInfo(getActivity()
							.getPackageName(), 0);
					String versionName = pinfo.versionName;
					userinfoExtra.put("extra_key", getString(com.zf.myzxing.R.string.app_name)
							+ " V" + versionName);// 版本号
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				userinfoExtra.put("gold", "10000");
				mcUserConfig.setUserInfo(getActivity(),
						userinfo, userinfoExtra, null);
				MCClient client = MCClient.getInstance();

				client.startMCConversationActivity(onlineConfig);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Clears every listener on the shared static proxy before the fragment is destroyed.
		listeners.removeAllListeners();
		super.onDestroy();
	}

	@Override
	public void onHeadChanged(String header) {
		setUserHeader(header);
	}

	/**
	 * Caches the row's child views in the convertView tag so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		public TextView name;
		public TextView rankNum;
		public TextView score;
		private LinearLayout rankLayout;
	}

	public class MineGeiRankAdapter extends ArrayAdapter<JSONObject> {
		private Context mContext;

		public MineGeiRankAdapter(Context context, List<JSONObject> objects) {
			super(context, 0, objects);
			this.mContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			JSONObject itemObject = this.getItem(position);
			// Rows without "user_name", such as the initial placeholder, get a freshly inflated
			// empty-state view instead of a holder-based row.
			if (!TextUtils.isEmpty(itemObject.optString("user_name"))) {
				ViewHolder viewHolder;
				if (convertView == null) {
					viewHolder = new ViewHolder();
					convertView = LayoutInflater.from(this.mContext).inflate(
							R.layout.v4_gei_rank_item, null);
					viewHolder.name = (TextView) convertView
							.findViewById(R.id.tv_name);
					viewHolder.rankNum = (TextView) convertView
							.findViewById(R.id.tv_num);
					viewHolder.score = (TextView) convertView
							.findViewById(R.id.tv_score);
					viewHolder.rankLayout = (LinearLayout)convertView
							.findViewById(R.id.gei_rank_layout);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}

				viewHolder.rankNum.setText(itemObject.optString("rank"));
				String name = itemObject.optString("user_name");
				//如果是自己状态改变
				if(AppConfig.getShowName().equals(name)){
					viewHolder.name.setTextColor(Color.RED);
					viewHolder.rankNum.setTextColor(Color.RED);
					viewHolder.score.setTextColor(Color.RED);
				}else{
					viewHolder.name.setTextColor(Color.WHITE	);
					viewHolder.rankNum.setTextColor(Color.WHITE);
					viewHolder.score.setTextColor(Color.WHITE);
				}
				viewHolder.name.setText(name);
				double score = itemObject.optDouble("score");
				// Rounds to one decimal: 87.64 becomes 876.4, rounds to 876, and is shown as 87.6;
				// a missing score gives NaN, which rounds to 0.0.
				score = Math.round(score * 10) / 10.0;
				viewHolder.score.setText(score + getString(ralrano.core.R.string.gei_user_rank_score));

				//设置背景
				if(position % 2 == 0){
					viewHolder.rankLayout.setBackgroundColor(Color.parseColor("#4c595959"));
				}else {
					viewHolder.rankLayout.setBackgroundColor(Color.parseColor("#1a575757"));
				}
				

			} else {
				convertView = LayoutInflater.from(this.mContext).inflate(
						R.layout.v4_gei_rank_empty_view, null);
			}
			return convertView;
		}
	}
}
