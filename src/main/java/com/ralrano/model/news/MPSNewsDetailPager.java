/*
 * News detail screen. It reads a news id and a comment count from the launching intent and fetches
 * the article from the news/mobile/<id>/ endpoint. When the JSON arrives it fills the title, info
 * and body views. The comment count shown comes from the intent, not from the server reply. The
 * request helper is created in onCreate and cancelled in onDestroy.
 */
package com.ralrano.model.news;

import android.os.Bundle;
import android.widget.TextView;

import com.android.volley.Response;
import com.gikoomlp.phone.homeinns.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import org.json.JSONObject;

/** 新闻详情：按 news_id 取新闻，显示标题和正文 */
public class MPSNewsDetailPager extends BaseActivity {
    /**
     * Tag given to the request helper; it is the simple class name.
     */
    public static final String TAG = MPSNewsDetailPager.class.getSimpleName();

    private VolleyRequestHelper mRequestHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before the findViewById calls here and inside the success
        // listener.
        setContentView(R.layout.news_detail_pager);
        ((TextView) findViewById(R.id.plain_title)).setText(R.string.news_detail_bar_title);
        mRequestHelper = AppConfig.getRequestHelper(TAG);

        // A missing extra gives 0, so the request then goes to news/mobile/0/.
        int newsId = getIntent().getIntExtra("news_id", 0);
        // final so the anonymous listener can use it in the info line.
        final int commentCount = getIntent().getIntExtra("news_comment_count", 0);
        // Absent JSON fields show as empty text because optString returns "" for missing keys.
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                ((TextView) findViewById(R.id.news_detail_title)).setText(response.optString("name"));
                ((TextView) findViewById(R.id.news_detail_info)).setText(getString(R.string.news_detail_info,
                        response.optString("category_name"), response.optString("create_time"), commentCount));
                ((TextView) findViewById(R.id.news_detail_content)).setText(response.optString("content"));
            }
        };
        Response.ErrorListener error = LogicUtils.getInstance().getLoadErrorListener(MPSNewsDetailPager.this);
        // For example, id 15 requests getHost() + "news/mobile/15/".
        mRequestHelper.getJSONObject4Get(AppConfig.getHost() + "news/mobile/" + newsId + "/", 180000, true,
                success, error);
    }

    @Override
    protected void onDestroy() {
        // Asks the helper to cancel this screen's request before the activity is torn down.
        mRequestHelper.cancelRequest();
        super.onDestroy();
    }
}
