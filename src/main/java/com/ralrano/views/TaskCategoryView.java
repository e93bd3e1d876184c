/*
 * Drop-down list of categories under a title, built in code. It shows the "name" of each
 * JSONObject in the caller's list and hides itself when an item is picked. The list object is
 * shared with the caller, who fills it and then calls notifyDataSetChanged. It starts hidden;
 * getViewShowOrMiss toggles it and setListviewGone closes it.
 */
package com.ralrano.views;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrano.utils.VolleyRequestHelper;

import org.json.JSONObject;

import java.util.List;

/**
 * 标题下拉的分类列表，数据由调用方加载后 notifyDataSetChanged
 */
public class TaskCategoryView extends LinearLayout {
    /**
     * The caller's list itself, not a copy. Changes to it show only after notifyDataSetChanged.
     */
    private List<JSONObject> mDatas;
    private ListView mListView;
    private BaseAdapter mAdapter;

    public interface OnItemSelectedListener {
        void onItemSelected(String id, String name);
    }

    public TaskCategoryView(Context context, String url, List<JSONObject> datas, VolleyRequestHelper helper,
            final OnItemSelectedListener listener) {
        super(context);
        mDatas = datas;
        mAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return mDatas.size();
            }

            @Override
            public Object getItem(int position) {
                return mDatas.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled row when there is one. Only new rows get padding and text
                // size.
                TextView tv = (TextView) convertView;
                if (tv == null) {
                    tv = new TextView(parent.getContext());
                    // 12dp padding on each side, for example 24 px at density 2.0.
                    int pad = (int) (12 * getResources().getDisplayMetrics().density);
                    tv.setPadding(pad, pad, pad, pad);
                    tv.setTextSize(16);
                }
                tv.setText(mDatas.get(position).optString("name"));
                return tv;
            }
        };
        mListView = new ListView(context);
        mListView.setBackgroundColor(Color.WHITE);
        mListView.setAdapter(mAdapter);
        // Hidden until getViewShowOrMiss is called.
        mListView.setVisibility(GONE);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject data = mDatas.get(position);
                // Hidden before the callback, so the listener may open it again or replace the
                // data.
                mListView.setVisibility(GONE);
                // Missing "id" or "name" keys reach the listener as "".
                listener.onItemSelected(data.optString("id"), data.optString("name"));
            }
        });
        addView(mListView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void notifyDataSetChanged() {
        mAdapter.notifyDataSetChanged();
    }

    // 显示或隐藏分类列表
    public void getViewShowOrMiss() {
        // Toggles between VISIBLE and GONE.
        mListView.setVisibility(mListView.getVisibility() == VISIBLE ? GONE : VISIBLE);
    }

    public void setListviewGone() {
        mListView.setVisibility(GONE);
    }
}
