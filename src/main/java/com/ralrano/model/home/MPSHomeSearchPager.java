package com.ralrano.model.home;

import android.os.Bundle;
import android.widget.TextView;

import com.gikoomlp.phone.homeinns.R;
import com.ralrano.app.BaseActivity;

/** 搜索 */
public class MPSHomeSearchPager extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plain_pager);
        ((TextView) findViewById(R.id.plain_title)).setText(R.string.plain_search);
    }
}
