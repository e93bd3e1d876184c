/*
 * Search screen that runs the base activity setup and then shows the shared plain page with the
 * search title string.
 */
package com.ralrano.model.home;

import android.os.Bundle;

import com.gikoomlp.phone.homeinns.R;
import com.ralrano.app.BaseActivity;

/** 搜索 */
public class MPSHomeSearchPager extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPlainPage(R.string.plain_search);
    }
}
