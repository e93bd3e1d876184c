/*
 * Register screen that runs the base activity setup and then shows the shared plain page with the
 * register title string.
 */
package com.ralrano.model.login;

import android.os.Bundle;

import com.gikoomlp.phone.homeinns.R;
import com.ralrano.app.BaseActivity;

/** 注册 */
public class MPSRegisterPager extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPlainPage(R.string.plain_register);
    }
}
