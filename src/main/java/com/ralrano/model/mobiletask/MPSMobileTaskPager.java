/*
 * Mobile-task entry that reuses the admin super pager screen unchanged except for its title text.
 */
package com.ralrano.model.mobiletask;

import android.os.Bundle;
import android.widget.TextView;

import com.gikoomlp.phone.homeinns.R;
import com.ralrano.model.admin.main.MPSSuperPager;

/** 移动任务入口（无管理权限时）：同管理端入口，只换标题 */
public class MPSMobileTaskPager extends MPSSuperPager {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The parent onCreate must run first so that the plain_title view exists before its text
        // is replaced.
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.plain_title)).setText(R.string.mobiletask);
    }
}
