/*
 * Lets the user filter recipients by conditions loaded from the server. For each condition it adds
 * a header and one checkbox per option, and each checkbox's tag is the option's id. mConditions
 * and mBoxes are filled together, so index i in both refers to the same condition. On confirm, the
 * checked option ids are gathered per condition "key" into a JSON object, and a readable
 * description is built at the same time. The page refuses to return when nothing is checked, and
 * the title back button closes it without a result.
 */
package com.ralrano.model.autotask;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.gikoomlp.phone.homeinns.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 按条件筛选发送对象：每个条件下勾选选项 */
public class SuperUserConditionsFilterPager extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "SuperUserConditionsFilterPager";

    private LinearLayout mContainer;
    private List<JSONObject> mConditions = new ArrayList<JSONObject>();
    /**
     * Entry i holds the checkboxes for mConditions.get(i), in option order.
     */
    private List<List<CheckBox>> mBoxes = new ArrayList<List<CheckBox>>();
    private VolleyRequestHelper mRequestHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.super_conditions_pager);
        ((TextView) findViewById(R.id.plain_title)).setText(R.string.super_select_conditions);
        findViewById(R.id.plain_title_back).setOnClickListener(this);
        findViewById(R.id.conditions_confirm_btn).setOnClickListener(this);
        mContainer = (LinearLayout) findViewById(R.id.conditions_container);
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        loadConditions();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mRequestHelper.cancelRequest();
    }

    private void loadConditions() {
        String url = AppConfig.getHostV3() + "user/conditions/";
        mRequestHelper.getJSONObject4Get(url, 30 * 1000, true, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONArray results = response.optJSONArray("results");
                for (int i = 0; results != null && i < results.length(); i++) {
                    JSONObject condition = results.optJSONObject(i);
                    TextView header = new TextView(SuperUserConditionsFilterPager.this);
                    header.setText(condition.optString("name"));
                    // These padding values are in pixels, not dp.
                    header.setPadding(24, 24, 24, 8);
                    mContainer.addView(header);
                    List<CheckBox> boxes = new ArrayList<CheckBox>();
                    JSONArray options = condition.optJSONArray("options");
                    for (int j = 0; j < options.length(); j++) {
                        CheckBox box = new CheckBox(SuperUserConditionsFilterPager.this);
                        box.setText(options.optJSONObject(j).optString("name"));
                        box.setTextColor(getResources().getColor(R.color.c_text));
                        // The option id is kept as the box's tag and read back on confirm.
                        box.setTag(options.optJSONObject(j).optString("id"));
                        mContainer.addView(box);
                        boxes.add(box);
                    }
                    // Both lists are appended in the same step to keep their indexes aligned.
                    mConditions.add(condition);
                    mBoxes.add(boxes);
                }
            }
        }, LogicUtils.getInstance().getLoadErrorListener(SuperUserConditionsFilterPager.this));
    }

    @Override
    public void onClick(View v) {
        // Clicks other than confirm, the title back button, finish without a result.
        if (v.getId() != R.id.conditions_confirm_btn) {
            finish();
            return;
        }
        // {"<key>":["<选项id>",...]}，描述如 "部门：前厅部、客房部"
        JSONObject json = new JSONObject();
        // Built alongside the JSON; for example, with two options of condition A checked and
        // nothing under B, the JSON holds only A's key and the description is "A：X、Y".
        StringBuilder desc = new StringBuilder();
        try {
            for (int i = 0; i < mConditions.size(); i++) {
                JSONArray ids = new JSONArray();
                StringBuilder names = new StringBuilder();
                for (CheckBox box : mBoxes.get(i)) {
                    if (box.isChecked()) {
                        ids.put(box.getTag());
                        // The separator is added only before the second and later names, so a
                        // single choice gives just "X".
                        names.append(names.length() > 0 ? "、" : "").append(box.getText());
                    }
                }
                // Conditions with nothing checked are left out of both the JSON and the
                // description.
                if (ids.length() > 0) {
                    json.put(mConditions.get(i).optString("key"), ids);
                    desc.append(desc.length() > 0 ? "；" : "").append(mConditions.get(i).optString("name"))
                            .append("：").append(names);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // With nothing checked anywhere, a toast is shown and the page stays open without setting
        // a result.
        if (json.length() == 0) {
            GeneralTools.showToast(this, R.string.super_conditions_empty);
            return;
        }
        Intent data = new Intent();
        // SuperCreateMobileTaskPager reads these two extras for request code 9.
        data.putExtra("conditions_json", json.toString());
        data.putExtra("description", desc.toString());
        setResult(RESULT_OK, data);
        finish();
    }
}
