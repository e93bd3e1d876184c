/*
 * Small choice page for how to pick recipients: the members button returns "type" 0 and the
 * conditions button returns 1. Tapping the root view or cancel closes the page without a result,
 * so the caller receives RESULT_CANCELED.
 */
package com.ralrano.model.autotask;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.gikoomlp.phone.homeinns.R;
import com.ralrano.app.BaseActivity;

/** 发送对象方式：选择人员(0) 或 按条件筛选(1)；取消不返回结果 */
public class SuperCreateSelectWindow3 extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.super_select_window);
        // The root view also listens, so a tap outside the buttons closes the page.
        findViewById(R.id.select_window_root).setOnClickListener(this);
        findViewById(R.id.select_members_btn).setOnClickListener(this);
        findViewById(R.id.select_conditions_btn).setOnClickListener(this);
        findViewById(R.id.select_cancel_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.select_members_btn || v.getId() == R.id.select_conditions_btn) {
            // A single expression picks 0 for the members button and 1 for the conditions button.
            setResult(RESULT_OK, new Intent().putExtra("type", v.getId() == R.id.select_members_btn ? 0 : 1));
        }
        finish();
    }
}
