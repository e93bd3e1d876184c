/*
 * Shows a pull-to-refresh list of news with an optional auto-scrolling headline pager as its first
 * header, filtered by a category dropdown in the title bar. On view creation any cached headline
 * and list JSON is painted at once, then fresh data is requested. For the "all" category (empty
 * id) headlines are fetched first and the list second, so headline ids are known when list items
 * are filtered. For a chosen category the header is dropped and only the list is fetched. Reaching
 * the last row follows the server's "next" URL and appends, with mIsLoading keeping loads from
 * overlapping; requests are cancelled in onPause, resent in onResume, and the latest "all"
 * responses and categories are written to the cache in onDestroy.
 */
package com.ralrano.model.news;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.homeinns.R;
import com.ralrano.cache.ACache;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnCountChangeListener;
import com.ralrano.listeners.OnNewsRefreshListener;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.model.main.MPSNewsPager;
import com.ralrano.modules.NewsEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.TaskCategoryView;
import com.nineoldandroids.animation.ObjectAnimator;

import gikoomlp.core.pulltorefresh.library.PullToRefreshBase;
import gikoomlp.core.pulltorefresh.library.PullToRefreshListView;

import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.viewpager.AutoScrollViewPager;
import ralrano.core.component.viewpager.NewsLinePageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公司新闻
 */
public class MPSNewsFragment extends Fragment implements View.OnClickListener, OnCountChangeListener, OnNewsRefreshListener {

    /**
     * Also the tag given to AppConfig.getRequestHelper, so this fragment's requests share one
     * helper that onPause can cancel together.
     */
    public static final String TAG = MPSNewsFragment.class.getSimpleName();

    // 新闻刷新和数量变化的监听代理
    public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnNewsRefreshListener.class, OnCountChangeListener.class);

    /**
     * The ue_id preference is read once, when the class is first loaded, so each cache key is
     * fixed for the life of the process and the stored data is kept apart per ue_id value.
     */
    private static final String CACHE_HEAD_KEY = "gk_news_head_cache_" + Preferences.getString("ue_id", "");
    private static final String CACHE_LIST_KEY = "gk_news_list_cache_" + Preferences.getString("ue_id", "");
    private static final String CACHE_CATEGORY_KEY = "gk_news_category_cache_" + Preferences.getString("ue_id", "");
    /**
     * Created in initViews and used for every request here; the wait dialog's cancel and onPause
     * both cancel through it.
     */
    private VolleyRequestHelper mRequestHelper;
    /**
     * Shown by initNewsDatas only when asked, and dismissed by every list callback and by the
     * headline auth-error path.
     */
    private MPSWaitDialog mDialog;
    private ACache mCache = null;

    // 控件成员变量
    private PullToRefreshListView mPullRefreshView;

    /**
     * The inner list of mPullRefreshView, holding mHeaderView, mFooterView and the empty view.
     */
    private ListView mListView;
    /**
     * Set as the list's empty view; setEmptyView switches its icon and text between "no data" and
     * "network error".
     */
    private View mEmptyRootView;
    private TextView mEmptyViewDes;
    private ImageView mEmptyViewIcon;
    private LinearLayout mContain_layout;

    private ImageView mHeaderBrowseIcon;
    private ImageView mHeaderPraiseIcon;
    private RelativeLayout mTitleLeftBtn;
    private ImageView mTitleBackBtn;
    private TextView mHeaderTitle;
    private TextView mHeaderBrowseCount;
    private TextView mHeaderPraiseCount;
    private TextView mHeaderLabel;
    /**
     * Treated as attached while the list's header count is above one and as removed when it is
     * exactly one; refreshHeadView and initNewsDatas add and remove it by that test.
     */
    private LinearLayout mHeaderView;
    /**
     * Visible only while a load-more request is in flight.
     */
    private LinearLayout mFooterView;
    private AutoScrollViewPager mAutoScrollPager;
    private NewsLinePageIndicator mPagerIndicator;

    // 标题组件
    private List<JSONObject> mCategoryDatas = new ArrayList<JSONObject>();
    private TextView mTitleDropDownBtn;
    private TaskCategoryView mCategoryView;
    /**
     * True while the category dropdown is open; flipped in onClick, cleared by item selection and
     * getCategoryViewMiss.
     */
    private boolean mIsShow;

    // 列表组件
    private List<NewsEntity> mListDatas;
    /**
     * The same list instance is handed to mHeaderAdapter, so it is only cleared and refilled in
     * place, never replaced.
     */
    private List<NewsEntity> mHeaderDatas;
    /**
     * Used as a set of headline ids (the value is always 1); refreshListView leaves out list items
     * whose id is in it, and clearing it lets every item through.
     */
    private SparseArray<Integer> mHeadIds;
    /**
     * Built on the first refreshListView call after each view creation.
     */
    private NewsListAdapter mListAdapter;
    private NewsHeaderAdapter mHeaderAdapter;

    // 数据组件
    private String mCurrentCategoryId = "";
    /**
     * Last non-null headline response, written to the cache in onDestroy.
     */
    private JSONObject mHeadCacheObj;
    /**
     * Last first-page list response for the "all" category, even a null one; load-more pages never
     * replace it.
     */
    private JSONObject mListCacheObj;
    /**
     * The "next" value of the last list response; empty or the text "null" means there is no
     * further page.
     */
    private String mNextPageUrl;
    /**
     * Items received on the first page plus all load-more pages. getListDatas asks for this many
     * on a reload so the list keeps its length: after 15 and then 15 more, a refresh from
     * onNewsRefresh requests count=30.
     */
    private long mCurrentTotalCount;
    /**
     * True from the last-row trigger until a load-more callback runs; onResume resends while it is
     * still true.
     */
    private boolean mIsLoading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once per fragment, so list items survive a view being destroyed and recreated.
        mListDatas = new ArrayList<NewsEntity>();

        mCache = ACache.get(getActivity());

        // 记录进入新闻页的时间
        long time = System.currentTimeMillis();
        // Written on each fragment creation, not on each view creation.
        Preferences.putLong("new_join_time", time);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here, since the fragment framework adds the returned view to the container
        // itself.
        return inflater.inflate(R.layout.v4_news_frame, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept null so the first refreshListView call creates and attaches the adapter to this
        // view's list; later calls only notify it.
        mListAdapter = null;
        // Each view gets its own header and footer, made before initViews adds them to the ListView.
        initHeaderAndFooterView();
        initViews();

        // Zero makes the first getListDatas request the default page size of 15.
        mCurrentTotalCount = 0;

        JSONObject headCache = mCache.getAsJSONObject(CACHE_HEAD_KEY);
        JSONObject listCache = mCache.getAsJSONObject(CACHE_LIST_KEY);
        //如果缓存为空，就显示"加载中"的对话框
        if (headCache == null && listCache == null) {
            // Nothing cached, so the blocking wait dialog covers the first load.
            initNewsDatas(true);
        } else {
            // Cached data is shown first; refreshHeadView does nothing for a null response, and
            // refreshListView with null just refreshes an empty list.
            refreshHeadView(headCache);
            refreshListView(listCache, false);

            // Cached headlines alone do not count as content: the dialog is shown when the cached
            // list is missing or its "results" is absent or empty, e.g. a cache holding 5
            // headlines but 0 list items still gets the dialog.
            boolean showDialog = false;
            if (listCache == null) {
                showDialog = true;
            } else {
                JSONArray arr = listCache.optJSONArray("results");
                if (arr == null || arr.length() == 0) {
                    showDialog = true;
                }
            }

            // The network is asked in every case, cached or not.
            initNewsDatas(showDialog);
        }
    }

    /**
     * Needs the fragment's view (it calls getView) and the header and footer built by
     * initHeaderAndFooterView, which it adds to the list.
     */
    private void initViews() {
        // Registers on the shared static proxy so callers elsewhere can reach onNewsRefresh;
        // onDestroy calls removeAllListeners on it.
        listeners.addListener(this);
        mHeadIds = new SparseArray<Integer>();
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // The dialog can be cancelled by the user, and doing so cancels the in-flight requests.
        mDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {

            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });

        View curView = getView();
        mTitleLeftBtn = (RelativeLayout) curView.findViewById(R.id.titlebar_left_btn);
        mTitleBackBtn = (ImageView) curView.findViewById(R.id.task_title_left_back_btn);
        mTitleDropDownBtn = (TextView) curView.findViewById(R.id.news_title_dropdown_btn);
        mContain_layout = (LinearLayout) curView.findViewById(R.id.contain_layout);

        mTitleLeftBtn.setOnClickListener(this);
        mTitleDropDownBtn.setOnClickListener(this);
        mTitleBackBtn.setOnClickListener(this);

        // Under MPSMainPager the back button is hidden; the click handler only acts on it inside
        // MPSNewsPager.
        if (getActivity() instanceof MPSMainPager) {
            mTitleBackBtn.setVisibility(View.GONE);
        }

        // Categories saved in onDestroy are reused so the dropdown is filled before the network
        // answers; a recreated view keeps the ones it has. Without them, only the "all" entry is
        // seeded.
        JSONArray arr = mCache.getAsJSONArray(CACHE_CATEGORY_KEY);
        if (arr != null && arr.length() > 0 && mCategoryDatas.size() == 0) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject jsonObject = arr.optJSONObject(i);
                mCategoryDatas.add(jsonObject);
            }
        }

        // With no saved categories the list holds just the "all" entry and the title reads as
        // plain news.
        if (mCategoryDatas.size() == 0) {

            resetCategoryDatas();
            mTitleDropDownBtn.setText(ralrano.core.R.string.menu_news);
        }

        // 标题分类的初始化
        mCategoryView = new TaskCategoryView(getActivity(), AppConfig.getHost() + "course/category/?content_type=news&count=1000", mCategoryDatas, mRequestHelper, new TaskCategoryView.OnItemSelectedListener() {

            // Choosing an entry closes the dropdown the same way the close branch of onClick does:
            // the list fades back in over 200 ms, the arrow points down, the title shows the
            // entry's name and mIsShow clears.
            @Override
            public void onItemSelected(String id, String titleName) {
                ObjectAnimator.ofFloat(mPullRefreshView, "alpha", 0.03f, 1).setDuration(200).start();
                Drawable drawable = getResources().getDrawable(R.drawable.ic_v4_arrow_fill_down_white);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                mTitleDropDownBtn.setCompoundDrawables(null, null, drawable, null);
                mTitleDropDownBtn.setText(titleName);
                mIsShow = false;

                // An empty id is the "all" entry seeded by resetCategoryDatas.
                mCurrentCategoryId = id;

                // Offline and back on "all", the cached headline and list are repainted first with
                // the same dialog rule as onViewCreated, then a reload is still tried; in every
                // other case the reload runs behind the dialog.
                if (GeneralTools.isEmpty(mCurrentCategoryId) && !GeneralTools.isNetworkConnected()) {

                    JSONObject headCache = mCache.getAsJSONObject(CACHE_HEAD_KEY);
                    JSONObject listCache = mCache.getAsJSONObject(CACHE_LIST_KEY);

                    if (headCache == null && listCache == null) {
                        initNewsDatas(true);
                    } else {
                        refreshHeadView(headCache);
                        refreshListView(listCache, false);
                        boolean showDialog = false;
                        if (listCache == null) {
                            showDialog = true;
                        } else {
                            JSONArray arr = listCache.optJSONArray("results");
                            if (arr == null || arr.length() == 0) {
                                showDialog = true;
                            }
                        }

                        initNewsDatas(showDialog);
                    }
                } else {
                    initNewsDatas(true);
                }

            }
        });
        // The dropdown shares mCategoryDatas and mRequestHelper with this fragment, so
        // getCategoryDatas refills the very list it shows.
        mContain_layout.addView(mCategoryView);
        // 获取分类数据
        getCategoryDatas();

        // listview的空数据提示view
        mEmptyRootView = getActivity().getLayoutInflater().inflate(R.layout.v4_empty_view, null);
        mEmptyViewIcon = (ImageView) mEmptyRootView.findViewById(R.id.emptyViewIcon);
        mEmptyViewDes = (TextView) mEmptyRootView.findViewById(R.id.emptyViewDes);

        // listview控件
        mPullRefreshView = (PullToRefreshListView) curView.findViewById(R.id.pull_refresh_listview);
        // Header and footer are added here, before refreshListView first sets the adapter.
        mListView = mPullRefreshView.getRefreshableView();

        mListView.addHeaderView(mHeaderView);
        mListView.addFooterView(mFooterView);
        mListView.setEmptyView(mEmptyRootView);

        // 下拉刷新
        mPullRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull during load-more is ignored and its spinner closed. Resetting the count
                // makes the refresh ask for the default first page again.
                if (!mIsLoading) {
                    // Pull refresh uses no dialog, since the pull spinner already shows progress;
                    // the label records when this refresh started.
                    mCurrentTotalCount = 0;
                    String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    mPullRefreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                    initNewsDatas(false);
                } else {
                    mPullRefreshView.onRefreshComplete();
                }
            }
        });

        // 上拉加载
        mPullRefreshView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

            @Override
            public void onLastItemVisible() {
                // optString turns a JSON null "next" into the text "null", so both that and an
                // empty value mean the last page was reached.
                if (GeneralTools.isEmpty(mNextPageUrl) || "null".equals(mNextPageUrl)) {
                    mFooterView.setVisibility(View.GONE);
                    return;
                }
                // The flag is set before the request so repeated last-row events send nothing more
                // until a load-more callback clears it.
                if (!mIsLoading) {
                    mIsLoading = true;
                    mFooterView.setVisibility(View.VISIBLE);
                    loadMoreDatas();
                }
            }
        });

        // listview的item单击事件
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A second tap within the guard's window is dropped, so the detail page is not
                // opened twice.
                if (GKUtils.isFastDoubleClick()) return;
                NewsEntity entity = (NewsEntity) parent.getItemAtPosition(position);
                // The headline header row and the footer row carry no item.
                if (entity == null) return;
                // The detail page gets the item's id and its comment count.
                Intent intent = new Intent(getActivity(), MPSNewsDetailPager.class);
                Bundle bundle = new Bundle();
                bundle.putInt("news_id", entity.getId());
                bundle.putInt("news_comment_count", entity.getCommentCount());
                intent.putExtras(bundle);
                getActivity().startActivity(intent);

            }
        });
    }

    /**
     * Clears in place because mCategoryView holds this list; the first entry, with id "" and the
     * localized "all" name, always leads the list.
     */
    private void resetCategoryDatas() {
        mCategoryDatas.clear();

        JSONObject allMap = new JSONObject();
        try {
            allMap.put("id", "");
            allMap.put("name", getString(ralrano.core.R.string.task_all));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mCategoryDatas.add(allMap);
    }

    /**
     * Header and footer are inflated without a parent and stay hidden until data needs them.
     */
    private void initHeaderAndFooterView() {
        LayoutInflater inflater = getActivity().getLayoutInflater();

        mFooterView = (LinearLayout) inflater.inflate(ralrano.core.R.layout.mps_list_footer, null);
        mHeaderView = (LinearLayout) inflater.inflate(R.layout.v4_news_list_header, null);
        mHeaderTitle = (TextView) mHeaderView.findViewById(R.id.header_title);
        mHeaderBrowseIcon = (ImageView) mHeaderView.findViewById(R.id.header_browse_icon);
        mHeaderPraiseIcon = (ImageView) mHeaderView.findViewById(R.id.header_praise_icon);
        mHeaderBrowseCount = (TextView) mHeaderView.findViewById(R.id.header_browse_count);
        mHeaderPraiseCount = (TextView) mHeaderView.findViewById(R.id.header_praise_count);
        mHeaderLabel = (TextView) mHeaderView.findViewById(R.id.header_label);
        mAutoScrollPager = (AutoScrollViewPager) mHeaderView.findViewById(R.id.header_view_pager);
        mPagerIndicator = (NewsLinePageIndicator) mHeaderView.findViewById(R.id.header_indicator);

        // 初始化数据
        mHeaderDatas = new ArrayList<NewsEntity>();
        // The pager adapter works on mHeaderDatas, which refreshHeadView refills before calling
        // notifyDataSetChanged.
        mHeaderAdapter = new NewsHeaderAdapter(getActivity(), mHeaderDatas);
        mAutoScrollPager.setAdapter(mHeaderAdapter);

        // Page changes are listened for through the indicator once it is bound to the pager.
        mPagerIndicator.setViewPager(mAutoScrollPager);

        // Auto-scroll moves on every 5000 ms once refreshHeadView starts it.
        mAutoScrollPager.setInterval(5000);
        mAutoScrollPager.setSlideBorderMode(AutoScrollViewPager.SLIDE_BORDER_MODE_TO_PARENT);

        mPagerIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // The callback can fire after the fragment has left its activity; nothing is
                // updated then.
                if (getActivity() == null)
                    return;

                // Title, counts and category label follow the headline now on screen, the same
                // fields refreshHeadView fills for the starting page.
                mHeaderTitle.setText(mHeaderDatas.get(position).getName());
                mHeaderBrowseCount.setText(mHeaderDatas.get(position).getCommentCount() + "");
                mHeaderPraiseCount.setText(mHeaderDatas.get(position).getPraiseCount() + "");
                mHeaderLabel.setText(mHeaderDatas.get(position).getCategoryName());

                // Counts and their icons appear only for headlines that allow comments.
                if (mHeaderDatas.get(position).isComment()) {
                    mHeaderBrowseIcon.setVisibility(View.VISIBLE);
                    mHeaderBrowseCount.setVisibility(View.VISIBLE);
                    mHeaderPraiseIcon.setVisibility(View.VISIBLE);
                    mHeaderPraiseCount.setVisibility(View.VISIBLE);
                } else {
                    mHeaderBrowseIcon.setVisibility(View.GONE);
                    mHeaderBrowseCount.setVisibility(View.GONE);
                    mHeaderPraiseIcon.setVisibility(View.GONE);
                    mHeaderPraiseCount.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Both stay hidden until headlines arrive or a load-more starts.
        mHeaderView.setVisibility(View.GONE);
        mFooterView.setVisibility(View.GONE);
    }

    /**
     * 获取分类数据
     */
    private void getCategoryDatas() {

        // On a "results" array the list is reset to the "all" entry and the server entries are
        // appended after it, skipping null entries; a response without "results" leaves the
        // current list, cached or seeded, untouched.
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    JSONArray jsonArray = response.optJSONArray("results");

                    if (jsonArray != null) {
                        resetCategoryDatas();
                        JSONObject jsonObject;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonObject = jsonArray.optJSONObject(i);
                            if (jsonObject != null) {
                                mCategoryDatas.add(jsonObject);
                            }
                        }
                        mCategoryView.notifyDataSetChanged();
                    }
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Only 401 and 403 bring up the expired-token alert; other errors keep the
                // categories already shown.
                if (error != null && error.networkResponse != null) {
                    int code = error.networkResponse.statusCode;
                    if (code == 401 || code == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }
            }
        };

        // The same URL the dropdown view was built with.
        mRequestHelper.getJSONObject4Get(AppConfig.getHost() + "course/category/?content_type=news&count=1000", 3 * 60 * 1000, true, successListener, errorListener);
    }

    /**
     * 初始化头部和列表的数据
     */
    private void initNewsDatas(boolean showDialog) {

        // Any open dialog is closed first, so at most one is showing, and reopened only when
        // asked.
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }

        if (showDialog) {
            mDialog.show();
        }

        // 如果是全部分类，表示加载新闻头部数据
        if (GeneralTools.isEmpty(mCurrentCategoryId)) {
            // Headlines and then the list, in sequence, through getHeadAndListDatas.
            getHeadAndListDatas();
        } else {
            // A chosen category gets no headlines: auto-scroll stops, the header is detached, and
            // the id set is emptied so no list item is filtered out.
            mAutoScrollPager.stopAutoScroll();
            if (mListView.getHeaderViewsCount() > 1) {
                mListView.removeHeaderView(mHeaderView);
            }
            mHeadIds.clear();
            getListDatas();
        }
    }

    /**
     * 获取头部数据，然后获取列表数据
     */
    private void getHeadAndListDatas() {
        // The list is requested only after headlines are applied, so mHeadIds is current when
        // refreshListView filters list items.
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                refreshHeadView(response);
                getListDatas();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An auth error ends the chain and closes the dialog and spinner; any other
                // failure still loads the list, filtered by whatever ids mHeadIds already held.
                if (error != null && error.networkResponse != null) {
                    int code = error.networkResponse.statusCode;
                    if (code == 401 || code == 403) {
                        mDialog.dismiss();
                        mPullRefreshView.onRefreshComplete();
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                        return;
                    }
                }

                getListDatas();
            }
        };

        // At most 5 items are asked for, with is_headliner=1.
        mRequestHelper.getJSONObject4Get(AppConfig.getHost() + "news/mobile/?is_headliner=1&count=5", 3 * 60 * 1000, true, successListener, errorListener);
    }

    /**
     * 获取列表数据
     */
    private void getListDatas() {

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The empty view text is set to the "no data" form before the list is refreshed,
                // so an empty result shows the right message.
                mDialog.dismiss();
                mPullRefreshView.onRefreshComplete();
                setEmptyView(false);
                refreshListView(response, false);

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Dialog and spinner close on every failure, including the auth case.
                mDialog.dismiss();
                mPullRefreshView.onRefreshComplete();
                if (error != null && error.networkResponse != null) {
                    int code = error.networkResponse.statusCode;
                    if (code == 401 || code == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                        return;
                    }
                }

                // 已选分类时显示网络错误，否则使用缓存数据
                if (!GeneralTools.isEmpty(mCurrentCategoryId)) {
                    // A chosen category shows an empty list with the network-error view, while
                    // "all" falls back on cached data; with nothing cached the current list stays
                    // as it is.
                    mListDatas.clear();
                    setEmptyView(true);
                    refreshListView();
                } else {
                    JSONObject headCache = mCache.getAsJSONObject(CACHE_HEAD_KEY);
                    JSONObject listCache = mCache.getAsJSONObject(CACHE_LIST_KEY);
                    if (headCache != null || listCache != null) {
                        refreshHeadView(headCache);
                        refreshListView(listCache, false);
                    }
                }
            }
        };

        // 15 is the default page size; a non-zero total re-requests that many items. Choosing a
        // category leaves the total unchanged.
        long count = 15;
        if (mCurrentTotalCount != 0) {
            count = mCurrentTotalCount;
        }

        // For "all", the category parameter is left empty.
        String url = AppConfig.getHost() + "news/mobile/?order=-create_time&category=" + mCurrentCategoryId + "&count=" + count;
        mRequestHelper.getJSONObject4Get(url, 3 * 60 * 1000, true, successListener, errorListener);

    }

    /**
     * 加载更多数据
     */
    private void loadMoreDatas() {
        // A success appends the page; success and failure both clear mIsLoading and hide the
        // footer, so after a failure the next last-row event tries the same mNextPageUrl again.
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mIsLoading = false;
                mFooterView.setVisibility(View.GONE);
                refreshListView(response, true);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mIsLoading = false;
                mFooterView.setVisibility(View.GONE);
                if (error != null && error.networkResponse != null) {
                    int code = error.networkResponse.statusCode;
                    if (code == 401 || code == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                        return;
                    }

                }
            }
        };

        // The server's "next" URL is used as it stands.
        mRequestHelper.getJSONObject4Get(mNextPageUrl, 3 * 60 * 1000, true, successListener, errorListener);

    }

    /**
     * 刷新头部数据UI
     */

    private void refreshHeadView(JSONObject response) {
        // A null response leaves the header as it was. Any exception while parsing is caught and
        // printed; entries added before it stay in the lists.
        try {

            if (response != null) {
                // Kept for onDestroy even when "results" is missing.
                mHeadCacheObj = response;

                JSONArray jsonArray = response.optJSONArray("results");
                if (jsonArray != null) {
                    JSONObject jsonObject;
                    NewsEntity entity;
                    // 刷新数据
                    mHeaderDatas.clear();
                    mHeadIds.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonObject = jsonArray.optJSONObject(i);
                        entity = new NewsEntity();
                        entity.setId(jsonObject.optInt("id"));
                        entity.setCategory(jsonObject.optInt("category"));
                        entity.setCategoryName(jsonObject.optString("category_name"));
                        entity.setNewsAbstract(jsonObject.optString("abstract"));
                        entity.setName(jsonObject.optString("name"));
                        entity.setBigCover(jsonObject.optString("big_cover"));
                        entity.setCreateTime(jsonObject.optString("create_time"));
                        entity.setLastUpdateTime(jsonObject.optString("last_update_time"));

                        boolean isComment = jsonObject.optBoolean("is_comment", false);

                        entity.setComment(isComment);
                        entity.setCommentCount(jsonObject.optInt("comment_num", 0));
                        entity.setBrowseCount(jsonObject.optInt("click_times", 0));
                        entity.setPraiseCount(jsonObject.optInt("praise_num", 0));

                        // share_able counts as shareable only when it is the integer 1.
                        boolean canShare = jsonObject.optInt("share_able") == 1;
                        entity.setShareAble(canShare);

                        mHeaderDatas.add(entity);
                        // Only the keys matter; each headline id goes into the set that list
                        // filtering checks.
                        mHeadIds.put(entity.getId(), 1);
                    }

                    // 控制newheader显示隐藏
                    if (mHeaderDatas.size() == 0) {
                        mAutoScrollPager.stopAutoScroll();

                        if (mListView.getHeaderViewsCount() > 1) {
                            mListView.removeHeaderView(mHeaderView);
                        }

                    } else {
                        mHeaderView.setVisibility(View.VISIBLE);

                        // Re-attached only when it is not already in the list.
                        if (mListView.getHeaderViewsCount() == 1) {
                            mListView.addHeaderView(mHeaderView);
                        }

                        // 自适应Indicator的宽度
                        int screenWidth = GeneralTools.getScreenWidth(getActivity());
                        int padding = (int) GKUtils.convertDpToPixel(getActivity(), 36);
                        float lineWidth = (screenWidth - padding) / mHeaderDatas.size();
                        mPagerIndicator.setLineWidth(lineWidth);

                        // The header text follows the page the pager is already on, because a
                        // refresh does not reset the position. With fewer headlines that is the
                        // last one, where the pager moves on notify.
                        int index = Math.min(mAutoScrollPager.getCurrentItem(), mHeaderDatas.size() - 1);
                        mHeaderTitle.setText(mHeaderDatas.get(index).getName());
                        mHeaderBrowseCount.setText(mHeaderDatas.get(index).getCommentCount() + "");
                        mHeaderPraiseCount.setText(mHeaderDatas.get(index).getPraiseCount() + "");
                        mHeaderLabel.setText(mHeaderDatas.get(index).getCategoryName());

                        if (mHeaderDatas.get(index).isComment()) {
                            mHeaderBrowseIcon.setVisibility(View.VISIBLE);
                            mHeaderBrowseCount.setVisibility(View.VISIBLE);
                            mHeaderPraiseIcon.setVisibility(View.VISIBLE);
                            mHeaderPraiseCount.setVisibility(View.VISIBLE);
                        } else {
                            mHeaderBrowseIcon.setVisibility(View.GONE);
                            mHeaderBrowseCount.setVisibility(View.GONE);
                            mHeaderPraiseIcon.setVisibility(View.GONE);
                            mHeaderPraiseCount.setVisibility(View.GONE);
                        }

                        // Started after the texts are set; the empty branch stops it instead.
                        mAutoScrollPager.startAutoScroll();

                    }

                    // Runs in both branches, so an empty result also clears the pager's pages.
                    mHeaderAdapter.notifyDataSetChanged();

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 刷新列表数据UI
     */
    private void refreshListView(JSONObject response, boolean isLoadMore) {
        try {
            // Not a load-more: the list is replaced, and only an "all" first page becomes the
            // cache candidate.
            if (!isLoadMore) {
                mListDatas.clear();
                if (GeneralTools.isEmpty(mCurrentCategoryId)) {
                    mListCacheObj = response;
                }
            }

            // A null response or empty "results" just refreshes the list; on a first load that
            // leaves it empty and the empty view shows.
            if (response == null) {
                refreshListView();
            } else {

                // optString yields the text "null" when "next" is JSON null, which the last-row
                // listener reads as no further page.
                mNextPageUrl = response.optString("next");   // "null"

                JSONArray jsonArray = response.optJSONArray("results");
                if (jsonArray == null || jsonArray.length() == 0) {
                    refreshListView();
                } else {

                    JSONObject jsonObject;
                    NewsEntity entity;

                    // Counts the raw array length, including items later left out as headlines: a
                    // first page of 15 gives 15, a load-more of 15 then gives 30, and a new first
                    // page starts again from its own length.
                    mCurrentTotalCount = (isLoadMore ? mCurrentTotalCount : 0) + jsonArray.length();

                    for (int i = 0; i < jsonArray.length(); i++) {

                        jsonObject = jsonArray.optJSONObject(i);
                        entity = new NewsEntity();

                        entity.setId(jsonObject.optInt("id"));
                        entity.setShareAble(jsonObject.optBoolean("share_able"));
                        entity.setCategory(jsonObject.optInt("category"));
                        entity.setCategoryName(jsonObject.optString("category_name"));

                        entity.setNewsAbstract(jsonObject.optString("abstract"));
                        entity.setName(jsonObject.optString("name"));

                        entity.setBigCover(jsonObject.optString("big_cover"));
                        entity.setCreateTime(jsonObject.optString("create_time"));
                        entity.setLastUpdateTime(jsonObject.optString("last_update_time"));

                        boolean isComment = jsonObject.optBoolean("is_comment", false);
                        entity.setComment(isComment);
                        entity.setCommentCount(jsonObject.optInt("comment_num", 0));
                        entity.setBrowseCount(jsonObject.optInt("click_times", 0));
                        entity.setPraiseCount(jsonObject.optInt("praise_num", 0));


                        // This int check is what share_able finally holds, replacing the value set
                        // from optBoolean above.
                        int canShare = jsonObject.optInt("share_able");

                        entity.setShareAble(canShare == 1);

                        // 在列表中显示非头条数据
                        if (mHeadIds.indexOfKey(entity.getId()) < 0) {
                            mListDatas.add(entity);
                        }

                    }

                    // 全部为头条时，列表中添加一个空条目
                    if (mListDatas.size() == 0) {
                        // The placeholder is a blank NewsEntity.
                        mListDatas.add(new NewsEntity());
                    }

                    refreshListView();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The adapter wraps mListDatas itself, so callers change that list in place before calling
     * this.
     */
    private void refreshListView() {
        if (mListAdapter == null) {
            mListAdapter = new NewsListAdapter(getActivity(), mListDatas);
            mListView.setAdapter(mListAdapter);
        } else {
            mListAdapter.notifyDataSetChanged();
        }

    }

    /**
     * 设置空列表视图
     *
     * @param isError 是否为加载的时候的网络错误
     */
    private void setEmptyView(boolean isError) {
        // An error shows the sad icon with the network-error text; otherwise the icon is hidden
        // and the text says either that there is no news ("all") or that the filter matched
        // nothing.
        if (isError) {
            mEmptyViewIcon.setVisibility(View.VISIBLE);
            mEmptyViewIcon.setImageResource(R.drawable.ic_v4_task_sad);
            mEmptyViewDes.setText(getString(ralrano.core.R.string.load_network_error));
        } else {
            mEmptyViewIcon.setVisibility(View.GONE);
            if (GeneralTools.isEmpty(mCurrentCategoryId)) {
                mEmptyViewDes.setText(getString(ralrano.core.R.string.news_data_empty));
            } else {
                mEmptyViewDes.setText(getString(ralrano.core.R.string.news_filter_empty));
            }
        }
    }

    /**
     * 刷新新闻数据
     */
    @Override
    public void onNewsRefresh() {
        // Called through the listener proxy; reloads without a dialog and keeps
        // mCurrentTotalCount, so as many items as were shown are requested again.
        initNewsDatas(false);
    }

    /**
     * 重发暂停时取消的加载
     */
    @Override
    public void onResume() {
        super.onResume();
        // A cancelled request calls no listener, so a load-more or a pull refresh cut off by
        // onPause is sent again here; its listeners then clear mIsLoading or the spinner.
        if (mIsLoading) {
            // Resends with the unchanged mNextPageUrl.
            loadMoreDatas();
        }
        if (mPullRefreshView.isRefreshing()) {
            initNewsDatas(false);
        }
    }

    /**
     * 取消网络请求
     */
    @Override
    public void onPause() {
        super.onPause();
        // All in-flight requests are cancelled, so no callback touches the views while the
        // fragment is paused; onResume sends a cut-off load-more or refresh again.
        mRequestHelper.cancelRequest();
    }

    /**
     * 停止本视图头条的自动轮播
     */
    @Override
    public void onDestroyView() {
        // The header belongs to this view; a recreated view makes its own pager.
        mAutoScrollPager.stopAutoScroll();
        // Auto-scroll is stopped before the base class tears the view down.
        super.onDestroyView();
    }

    /**
     * 移除监听，保存缓存数据
     */
    @Override
    public void onDestroy() {
        // Listeners come off the shared static proxy before the fragment goes away.
        listeners.removeAllListeners();

        // Only non-null responses are written, so a session that got none keeps the older cache
        // entries.
        if (mHeadCacheObj != null) {
            mCache.put(CACHE_HEAD_KEY, mHeadCacheObj);
        }
        if (mListCacheObj != null) {
            mCache.put(CACHE_LIST_KEY, mListCacheObj);
        }

        // Saved with the "all" entry first, as initViews reloads it before the network answers.
        if (mCategoryDatas != null && mCategoryDatas.size() > 0) {

            JSONArray cacheArr = new JSONArray();
            for (int i = 0; i < mCategoryDatas.size(); i++) {
                JSONObject data = mCategoryDatas.get(i);
                cacheArr.put(data);
            }
            mCache.put(CACHE_CATEGORY_KEY, cacheArr);
        }

        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View v) {
        // The guard applies to every title-bar button.
        if (GKUtils.isFastDoubleClick()) return;
        if (v == mTitleLeftBtn) {
            getActivity();
        } else if (v == mTitleBackBtn) {

            // Back only acts when hosted by MPSNewsPager.
            if (getActivity() instanceof MPSNewsPager) {
                ((MPSNewsPager) getActivity()).finishActivity();
            }
        } else if (v == mTitleDropDownBtn) {
            // Opening fades the list to 0.03 alpha over 400 ms and points the arrow up; closing
            // fades it back over 200 ms and points it down.
            if (!mIsShow) {
                ObjectAnimator.ofFloat(mPullRefreshView, "alpha", 1, 0.03f).setDuration(400).start();
                Drawable drawable = getResources().getDrawable(R.drawable.ic_v4_arrow_fill_up_white);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                mTitleDropDownBtn.setCompoundDrawables(null, null, drawable, null);
                mIsShow = true;
            } else {
                ObjectAnimator.ofFloat(mPullRefreshView, "alpha", 0.03f, 1).setDuration(200).start();
                Drawable drawable = getResources().getDrawable(R.drawable.ic_v4_arrow_fill_down_white);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                mTitleDropDownBtn.setCompoundDrawables(null, null, drawable, null);
                mIsShow = false;
            }
            // mIsShow is flipped before the dropdown is toggled, so both change together.
            mCategoryView.getViewShowOrMiss();
        }
    }

    @Override
    public void onCountChanged(int count) {
    }

    /**
     * Public close for callers outside; does nothing unless the dropdown is open, then restores
     * the list and arrow as the close branch of onClick does and hides the dropdown's list.
     */
    public void getCategoryViewMiss() {
        if (mIsShow) {
            ObjectAnimator.ofFloat(mPullRefreshView, "alpha", 0.03f, 1).setDuration(200).start();
            Drawable drawable = getResources().getDrawable(R.drawable.ic_v4_arrow_fill_down_white);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            mTitleDropDownBtn.setCompoundDrawables(null, null, drawable, null);
            mIsShow = false;
            mCategoryView.setListviewGone();

        }
    }
}
