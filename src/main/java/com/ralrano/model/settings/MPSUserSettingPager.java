/*
 * User-info screen that runs the base activity setup and then shows the shared plain page with the
 * user-setting title string.
 */
package com.ralrano.model.settings;

import android.os.Bundle;

import com.gikoomlp.phone.homeinns.R;
import com.ralrano.app.BaseActivity;

/** 个人信息 */
public class MPSUserSettingPager extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPlainPage(R.string.plain_user_setting);
    }
}
