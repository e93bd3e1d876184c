/*
 * Entry page for the admin side. Its create button opens SuperCreateMobileTaskPager for a result
 * with request code 0, and the title back button closes the page.
 */
package com.ralrano.model.admin.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.gikoomlp.phone.homeinns.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.model.admin.create.SuperCreateMobileTaskPager;

/** 管理端入口 */
public class MPSSuperPager extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.super_entry_pager);
        ((TextView) findViewById(R.id.plain_title)).setText(R.string.super_admin_title);
        findViewById(R.id.plain_title_back).setOnClickListener(this);
        findViewById(R.id.start_create_task_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.start_create_task_btn) {
            startActivityForResult(new Intent(this, SuperCreateMobileTaskPager.class), 0);
            // Set right after starting the activity so that this transition replaces the default
            // one.
            overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
        } else {
            finish();
        }
    }
}
