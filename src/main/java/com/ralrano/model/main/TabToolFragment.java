/*
 * Shows a paged list of tools fetched as JSON from the host's toolkit endpoints. Pull-to-refresh
 * reloads the first page, and reaching the last row loads the page named by the previous
 * response's "next" field. Each resume also checks whether tools were updated and passes the
 * result to the hosting MPSMainPager through TabActionListener. Tapping a row posts a click
 * record, then opens the row's content page in SuperCreateHtmlSeePager whether that post succeeds
 * or fails. mToolListDatas backs the adapter and is cleared or appended by the request callbacks,
 * and mIsLoading keeps a next-page load from overlapping another load.
 */
package com.ralrano.model.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.homeinns.R;
import com.ralrano.model.admin.create.SuperCreateHtmlSeePager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.VolleyRequestHelper;

import gikoomlp.core.pulltorefresh.library.PullToRefreshBase;
import gikoomlp.core.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TabToolFragment extends Fragment {
    public static final String TAG = TabToolFragment.class.getSimpleName();

    /**
     * Inflated once in onCreate and returned again by every onCreateView, so the list, adapter and
     * listeners are built only once per fragment instance.
     */
    private RelativeLayout mRootLayout;
    private PullToRefreshListView mPullRefreshView;
    private ListView mListView;
    private View mEmptyRootView;
    private ImageView mEmptyViewIcon;
    private TextView mEmptyViewDes;
    private LinearLayout mFooterView;

    private List<JSONObject> mToolListDatas;
    private ToolListAdapter mAdapter;

    private boolean mIsLoading;
    /**
     * Holds the "next" value of the latest response. An empty string or the literal "null" (what
     * org.json optString returns for a JSON null) means there are no more pages.
     */
    private String mNextUrl;
    private VolleyRequestHelper mRequestHelper;

    private TabActionListener mTabActionListener;
    /**
     * Replaced with a new empty object on each non-empty first page; the adapter looks up a row's
     * bottom text in it, keyed by that row's content url.
     */
    private JSONObject mCountJson;

    @Override
    public void onAttach(Activity activity) {
        try {
            if (activity instanceof MPSMainPager) {
                mTabActionListener = (MPSMainPager) activity;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated without a parent so the same view can be handed back from onCreateView and
        // attached to whatever container the fragment gets.
        mRootLayout = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.tab_tool_content_pager, null);
        initDatas();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The reused root may still be attached to the container of an earlier view creation. A
        // view that already has a parent cannot be added again, so it is detached first.
        ViewGroup parent = (ViewGroup) mRootLayout.getParent();
        if (parent != null) {
            parent.removeView(mRootLayout);
        }
        return mRootLayout;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both requests run on every resume, so returning to the tab reloads the first page and
        // resets paging to that page's "next". A next page still on its way is dropped first, so
        // it is not appended to the reloaded first page.
        if (mIsLoading) {
            mRequestHelper.cancelRequest();
            mIsLoading = false;
            mFooterView.setVisibility(View.GONE);
        }
        checkToolStatusRequest();
        getNetworkDatas();
    }

    private void initDatas() {
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mEmptyRootView = getActivity().getLayoutInflater().inflate(R.layout.v4_empty_view, null);
        mFooterView = (LinearLayout) getActivity().getLayoutInflater().inflate(ralrano.core.R.layout.mps_list_footer, null);
        mFooterView.setVisibility(View.GONE);
        mEmptyViewIcon = (ImageView) mEmptyRootView.findViewById(R.id.emptyViewIcon);
        mEmptyViewDes = (TextView) mEmptyRootView.findViewById(R.id.emptyViewDes);

        mPullRefreshView = (PullToRefreshListView) mRootLayout.findViewById(R.id.pull_refresh_listview);
        mListView = mPullRefreshView.getRefreshableView();
        // While the adapter is empty the list shows this view, whose icon and text are switched by
        // setMineSuccessEmptyView and setMineFailedEmptyView.
        mListView.setEmptyView(mEmptyRootView);
        mPullRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A refresh during a next-page load is ignored, but onRefreshComplete must still
                // be called or the refresh indicator would keep spinning.
                if (!mIsLoading) {
                    String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    mPullRefreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                    getNetworkDatas();
                } else {
                    mPullRefreshView.onRefreshComplete();
                }
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                try {
                    // getItemAtPosition allows for header or footer rows in the position. The
                    // footer was added without a data object, so tapping it gives null and nothing
                    // happens.
                    JSONObject jsonObj = (JSONObject) adapterView.getItemAtPosition(position);
                    if (jsonObj != null) {
                        notifyServerClickItem(jsonObj);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        mPullRefreshView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

            @Override
            public void onLastItemVisible() {
                // Reaching the end with no next page only hides the footer, so the list stays as
                // it is.
                if (GeneralTools.isEmpty(mNextUrl)||"null".equals(mNextUrl)) {
                    mFooterView.setVisibility(View.GONE);
                } else {
                    // mIsLoading is set here and cleared by the loadMoreDatas callbacks (or when a resume
                    // drops the request); while it is true, pull-to-refresh is ignored as well.
                    if (!mIsLoading) {
                        mIsLoading = true;
                        mFooterView.setVisibility(View.VISIBLE);
                        loadMoreDatas();
                    }
                }
            }
        });

        mToolListDatas = new ArrayList<JSONObject>();
        mAdapter = new ToolListAdapter(getActivity(), mToolListDatas);
        mListView.setAdapter(mAdapter);
        mListView.addFooterView(mFooterView);
    }

    /**
     * Asks the server whether tools were updated. A missing "updated" field counts as false.
     * Errors other than 401 or 403 are ignored, and the listener is not called on any error.
     */
    private void checkToolStatusRequest() {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    GeneralTools.dazhi("检查工具有更新--->" + response.toString());

                    boolean isUpdated = response.optBoolean("updated", false);
                    if (mTabActionListener != null) {
                        mTabActionListener.onTabToolStatusChanged(isUpdated);
                    }
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    int errorCode = error.networkResponse.statusCode;
                    if (errorCode == 401 || errorCode == 403) {
                        //403 登录超时
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }
            }
        };
        String url = AppConfig.getHost() + "toolkit/tool/check-status/";
        // The duration argument is 3 * 60 * 1000 = 180000, three minutes in milliseconds. The same
        // value is used for every request here.
        mRequestHelper.getJSONObject4Get(url, 3 * 60 * 1000, true, listener, errorListener);
    }

    /**
     * Reads name, url, share_able (false if absent) and id from content[0].content and passes them
     * as extras to the page viewer. Missing string fields arrive as empty strings.
     */
    private void clickToDetail(final JSONObject jsonObj) {
        JSONArray contentArr = jsonObj.optJSONArray("content");
        // An item without content[0].content has no page to open.
        if (contentArr == null || contentArr.optJSONObject(0) == null
                || contentArr.optJSONObject(0).optJSONObject("content") == null) {
            return;
        }
        String htmlTitle = contentArr.optJSONObject(0).optJSONObject("content").optString("name");
        String htmlUrl = contentArr.optJSONObject(0).optJSONObject("content").optString("url");
        boolean htmlShareable = contentArr.optJSONObject(0).optJSONObject("content").optBoolean("share_able", false);
        String htmlShareReportId = contentArr.optJSONObject(0).optJSONObject("content").optString("id");
        Intent intent = new Intent(getActivity(), SuperCreateHtmlSeePager.class);
        intent.putExtra("html_title", htmlTitle);
        intent.putExtra("html_url", htmlUrl);
        intent.putExtra("html_shareable", htmlShareable);
        intent.putExtra("html_share_report_id", htmlShareReportId);
        startActivity(intent);
    }

    private void notifyServerClickItem(final JSONObject jsonObj) {
        // optInt gives 0 when "id" is missing, so such an item is posted with id 0.
        int id = jsonObj.optInt("id");
        Map<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("id", id);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The detail page opens only after the click request finishes, on success here and
                // on failure below.
                clickToDetail(jsonObj);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Navigation comes before the token check, so on 401 or 403 the page still opens
                // and the expired-login alert is shown as well.
                clickToDetail(jsonObj);
                if (error != null && error.networkResponse != null) {
                    int errorCode = error.networkResponse.statusCode;
                    if (errorCode == 401 || errorCode == 403) {
                        //403 登录超时
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }
            }
        };

        String url = AppConfig.getHost() + "toolkit/tool/click/";
        mRequestHelper.getJSONObject4PostWithJsonParam(url, dataMap, 3 * 60 * 1000, true, listener, errorListener);
    }

    private void getNetworkDatas() {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Called on every response, because this load can come from a pull or from
                // onResume.
                mPullRefreshView.onRefreshComplete();
                Log.v("tbp","tool res:"+response);
                try {
                    // Cleared before parsing so a reload replaces the list instead of appending to
                    // it. A null response leaves the list empty and shows the failure view.
                    mToolListDatas.clear();
                    if (response != null) {
                        mNextUrl = response.optString("next");
                        int count = response.optInt("count");
                        // For example {"count":0,"results":[]} empties the list and shows the
                        // no-data view. A non-zero count with no "results" array throws inside the
                        // loop and leaves the list empty.
                        if (count == 0) {
                            setMineSuccessEmptyView();
                        } else {
                            mCountJson = new JSONObject();
                            JSONArray resultArr = response.optJSONArray("results");
                            for (int i = 0; i < resultArr.length(); i++) {
                                JSONObject jsonObj = resultArr.optJSONObject(i);
                                mToolListDatas.add(jsonObj);

                                // Each result must hold content[0].content. If one does not, the
                                // exception goes to the catch below, which shows the items read
                                // so far.
                                JSONObject contentObj = jsonObj.optJSONArray("content").optJSONObject(0).optJSONObject("content");
                                contentObj.optString("url");
                            }
                        }
                    } else {
                        setMineFailedEmptyView();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs outside the try so that items read before a parse failure are still
                // displayed.
                mAdapter.notifyDataSetChanged();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mPullRefreshView.onRefreshComplete();
                // The list is not cleared on error, so rows from an earlier load stay visible. The
                // failure icon and text appear only if the list was already empty.
                setMineFailedEmptyView();
                if (error != null && error.networkResponse != null) {
                    int errorCode = error.networkResponse.statusCode;
                    if (errorCode == 401 || errorCode == 403) {
                        //403 登录超时
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }
            }
        };
        String url = AppConfig.getHost() + "toolkit/tool";
        mRequestHelper.getJSONObject4Get(url, 3 * 60 * 1000, true, listener, errorListener);
    }

    /**
     * Fetches mNextUrl and appends its results to the current list. Only onLastItemVisible starts
     * it, after checking that the URL is usable and setting mIsLoading.
     */
    private void loadMoreDatas() {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mIsLoading = false;
                mFooterView.setVisibility(View.GONE);
                // On a null response mNextUrl keeps its old value, so reaching the end again
                // requests the same page.
                if (response != null) {
                    // When the last page gives an empty or null "next", later onLastItemVisible
                    // calls stop loading.
                    mNextUrl = response.optString("next");
                    JSONArray resultArr = response.optJSONArray("results");
                    // As on the first page, a result without content[0].content ends the reading.
                    try {
                        for (int i = 0; i < resultArr.length(); i++) {
                            JSONObject jsonObj = resultArr.optJSONObject(i);
                            mToolListDatas.add(jsonObj);

                            JSONArray contentArr = jsonObj.optJSONArray("content");
                            contentArr.optJSONObject(0).optJSONObject("content").optString("url");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Clearing the flag on error lets the next end-of-list event retry the same URL.
                mIsLoading = false;
                mFooterView.setVisibility(View.GONE);
                if (error != null && error.networkResponse != null) {
                    int errorCode = error.networkResponse.statusCode;
                    if (errorCode == 401 || errorCode == 403) {
                        //403 登录超时
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }
            }
        };
        mRequestHelper.getJSONObject4Get(mNextUrl, 3 * 60 * 1000, true, listener, errorListener);
    }

    /**
     * Caches a row's child views in the row's tag so recycled rows skip the findViewById lookups.
     */
    private class ViewHolder {
        TextView title;
        TextView description;
        ImageView icon;
        TextView bottom;
    }

    public class ToolListAdapter extends ArrayAdapter<JSONObject> {
        private Context mContext;

        public ToolListAdapter(Context context, List<JSONObject> objects) {
            // Resource id 0 is passed because getView is overridden and inflates its own layout,
            // so the default text-view inflation is never used.
            super(context, 0, objects);

            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            JSONObject dataObj = null;
            try {
                // If an item lacks content[0].content, dataObj stays null and the row takes the
                // branch that clears its texts and shows the bundled icon.
                dataObj = getItem(position).optJSONArray("content").optJSONObject(0).optJSONObject("content");
            } catch (Exception e) {
            }
            if (convertView == null) {
                holder = new ViewHolder();
                // A new row is built only when there is no recycled view to reuse.
                convertView = View.inflate(mContext, R.layout.tab_tool_list_item, null);
                holder.title = (TextView) convertView.findViewById(R.id.goldfish_title_tv);
                holder.bottom = (TextView) convertView.findViewById(R.id.goldfish_content_bottom);
                holder.description = (TextView) convertView.findViewById(R.id.goldfish_content_tv);
                holder.icon = (ImageView) convertView.findViewById(R.id.img_tool_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (dataObj != null) {
                try {
                    holder.title.setText(dataObj.optString("name"));
                    holder.description.setText(dataObj.optString("description"));
                    String iconUrl = dataObj.optString("icon");
                    // An icon that is empty or the literal "null" falls back to the bundled tool
                    // icon.
                    if(TextUtils.isEmpty(iconUrl)||"null".equals(iconUrl)){
                        holder.icon.setImageResource(R.drawable.ic_v4_goldfish_tool);
                    }else {
                        MPSImageLoader.showHttpImageNotAnim(iconUrl, holder.icon);
                    }

                    // A row whose url has no entry gives an empty string, so its bottom text is
                    // cleared.
                    String text = mCountJson.optString(dataObj.optString("url"));
                    if(TextUtils.isEmpty(text)||"null".equals(text)){
                        holder.bottom.setText("");
                    }else{
                        holder.bottom.setText(text);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else {
                // Every field is reset because a recycled row would otherwise keep the previous
                // item's texts and icon.
                holder.title.setText("");
                holder.description.setText("");
                holder.icon.setImageResource(R.drawable.ic_v4_goldfish_tool);
                holder.bottom.setText("");
            }

            return convertView;
        }
    }

    /**
     * Changes only the empty view's icon and text. The list shows or hides that view itself,
     * depending on whether the adapter is empty.
     */
    private void setMineSuccessEmptyView() {
        mEmptyViewIcon.setImageResource(R.drawable.ic_v4_task_smile);
        mEmptyViewDes.setText(ralrano.core.R.string.common_no_data);
    }

    /**
     * Shown on a null first-page response or a first-page request error. It becomes visible only
     * while the list is empty.
     */
    private void setMineFailedEmptyView() {
        mEmptyViewIcon.setImageResource(R.drawable.ic_v4_task_sad);
        mEmptyViewDes.setText(ralrano.core.R.string.task_network_error);
    }
}
