/*
 * Lets the user pick recipients from the groups and users the server returns for the
 * "user/members/" request. The response fills two parallel sequences, mItems and the adapter's
 * rows, so row i always describes mItems.get(i). After loading, rows are pre-checked from the
 * intent: either every row, when select-all mode was requested, or the rows matching the passed
 * "selected_members". Confirm returns the checked entries along with the select-all state and
 * total count, and the title back button closes the page without a result.
 */
package com.ralrano.model.admin.create;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.gikoomlp.phone.homeinns.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.modules.SuperMemberEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 选择发送对象：群组和人员，可全选 */
public class SuperCreateAddMemberPager extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    private static final String TAG = "SuperCreateAddMemberPager";

    private ListView mListView;
    private CheckBox mSelectAllBox;
    private ArrayAdapter<String> mAdapter;
    /**
     * Type 1 entries are groups and type 0 entries are users; each keeps the raw JSON of its item.
     */
    private List<SuperMemberEntity> mItems = new ArrayList<SuperMemberEntity>();
    /**
     * The server's total "count", returned to the caller as "all_count".
     */
    private int mAllCount;
    private VolleyRequestHelper mRequestHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.super_list_pager);
        ((TextView) findViewById(R.id.plain_title)).setText(R.string.super_select_members);
        findViewById(R.id.plain_title_back).setOnClickListener(this);
        findViewById(R.id.super_confirm_btn).setOnClickListener(this);
        mSelectAllBox = (CheckBox) findViewById(R.id.member_select_all);
        // The starting select-all state comes from the caller. It is applied to every row only
        // after the list has loaded.
        mSelectAllBox.setChecked(getIntent().getBooleanExtra("is_select_all_mode", false));
        mSelectAllBox.setOnClickListener(this);
        mListView = (ListView) findViewById(R.id.super_list);
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        loadMembers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mRequestHelper.cancelRequest();
    }

    private void loadMembers() {
        // The student filter is appended only when the "is_student" extra is true; otherwise the
        // request is the plain members list.
        String url = AppConfig.getHostV3() + "user/members/"
                + (getIntent().getBooleanExtra("is_student", false) ? "?is_student=1" : "");
        mRequestHelper.getJSONObject4Get(url, 30 * 1000, true, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Groups are appended before users, and each group row label is built from the
                // group's name and user_count.
                mAllCount = response.optInt("count");
                JSONArray groups = response.optJSONArray("groups");
                for (int i = 0; groups != null && i < groups.length(); i++) {
                    JSONObject g = groups.optJSONObject(i);
                    mItems.add(new SuperMemberEntity(1, g.toString()));
                    mAdapter.add(getString(R.string.super_group_label, g.optString("name"), g.optInt("user_count")));
                }
                JSONArray users = response.optJSONArray("users");
                for (int i = 0; users != null && i < users.length(); i++) {
                    mItems.add(new SuperMemberEntity(0, users.optJSONObject(i).toString()));
                    mAdapter.add(users.optJSONObject(i).optString("name"));
                }
                // 按传入的已选人员勾选
                Set<String> keys = new HashSet<String>();
                // Passed entries are matched by key rather than by object, so entries rebuilt from
                // a parcel still match fresh ones.
                List<SuperMemberEntity> selected = getIntent().getParcelableArrayListExtra("selected_members");
                if (selected != null) {
                    for (SuperMemberEntity e : selected) {
                        keys.add(keyOf(e));
                    }
                }
                for (int i = 0; i < mItems.size(); i++) {
                    // A row is checked if select-all is on or its key was passed in; for example,
                    // a user whose "user" value is 42 matches key "0:42".
                    mListView.setItemChecked(i, mSelectAllBox.isChecked() || keys.contains(keyOf(mItems.get(i))));
                }
            }
        }, LogicUtils.getInstance().getLoadErrorListener(SuperCreateAddMemberPager.this));
    }

    // 人员用 user，群组用 id
    private static String keyOf(SuperMemberEntity e) {
        // The type prefix keeps a user and a group with the same value apart, e.g. "0:7" versus
        // "1:7". JSON that cannot be parsed yields an empty key.
        try {
            return e.getMemberType() + ":"
                    + new JSONObject(e.getMemberJson()).optString(e.getMemberType() == 0 ? "user" : "id");
        } catch (JSONException ex) {
            return "";
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Unchecking any row clears select-all; checking every row by hand does not set it again.
        if (!mListView.isItemChecked(position)) {
            mSelectAllBox.setChecked(false);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mSelectAllBox) {
            // The box has already toggled when the click arrives, so its new state is applied to
            // all rows.
            for (int i = 0; i < mItems.size(); i++) {
                mListView.setItemChecked(i, mSelectAllBox.isChecked());
            }
        } else if (v.getId() == R.id.super_confirm_btn) {
            ArrayList<SuperMemberEntity> members = new ArrayList<SuperMemberEntity>();
            // Checked positions are mapped back through mItems, which relies on rows and items
            // sharing indexes.
            SparseBooleanArray checked = mListView.getCheckedItemPositions();
            for (int i = 0; i < mItems.size(); i++) {
                if (checked.get(i)) {
                    members.add(mItems.get(i));
                }
            }
            Intent data = new Intent();
            data.putExtra("is_select_all", mSelectAllBox.isChecked());
            data.putExtra("all_count", mAllCount);
            // The filter parameters are always empty from this page; the remaining extras are read
            // by SuperCreateMobileTaskPager for request code 1.
            data.putExtra("filter_params", "");
            data.putParcelableArrayListExtra("members", members);
            setResult(RESULT_OK, data);
            finish();
        } else {
            // Any other click, such as the title back button, finishes without setResult, so the
            // caller receives RESULT_CANCELED.
            finish();
        }
    }
}
