/*
 * Quick-experience screen that runs the base activity setup and then shows the shared plain page
 * titled with the quick-experience string.
 */
package com.ralrano.model.login;

import android.os.Bundle;

import com.gikoomlp.phone.homeinns.R;
import com.ralrano.app.BaseActivity;

/** 快速体验 */
public class ActivityQuickExperience extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPlainPage(R.string.plain_quick_experience);
    }
}
