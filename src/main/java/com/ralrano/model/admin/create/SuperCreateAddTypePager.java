/*
 * Single-choice picker for a task type. It reuses the shared list layout with the select-all box
 * and confirm button hidden. Categories from the server are kept in mTypes, parallel to the
 * adapter's rows. The entry whose "id" equals the "selected_id" extra is pre-checked. Tapping any
 * row returns that category's JSON as "type_json" and closes the page.
 */
package com.ralrano.model.admin.create;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.gikoomlp.phone.homeinns.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 选择任务类型（单选，点一项即返回） */
public class SuperCreateAddTypePager extends BaseActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = "SuperCreateAddTypePager";

    private ListView mListView;
    private ArrayAdapter<String> mAdapter;
    /**
     * Holds the category objects in row order, so a tapped position indexes straight into it.
     */
    private List<JSONObject> mTypes = new ArrayList<JSONObject>();
    private VolleyRequestHelper mRequestHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.super_list_pager);
        ((TextView) findViewById(R.id.plain_title)).setText(R.string.super_type_title);
        findViewById(R.id.member_select_all).setVisibility(View.GONE);
        findViewById(R.id.super_confirm_btn).setVisibility(View.GONE);
        mListView = (ListView) findViewById(R.id.super_list);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        loadTypes();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mRequestHelper.cancelRequest();
    }

    private void loadTypes() {
        final String selectedId = getIntent().getStringExtra("selected_id");
        String url = AppConfig.getHostV3() + "notification/task/category/";
        mRequestHelper.getJSONObject4Get(url, 30 * 1000, true, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONArray results = response.optJSONArray("results");
                for (int i = 0; results != null && i < results.length(); i++) {
                    JSONObject type = results.optJSONObject(i);
                    mTypes.add(type);
                    mAdapter.add(type.optString("name"));
                    // When no "selected_id" was passed, selectedId is null, equals is false for
                    // every entry and no row starts checked.
                    if (type.optString("id").equals(selectedId)) {
                        mListView.setItemChecked(i, true);
                    }
                }
            }
        }, LogicUtils.getInstance().getLoadErrorListener(SuperCreateAddTypePager.this));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The whole category object is returned as text; SuperCreateMobileTaskPager parses it for
        // request code 2.
        setResult(RESULT_OK, new Intent().putExtra("type_json", mTypes.get(position).toString()));
        finish();
    }
}
