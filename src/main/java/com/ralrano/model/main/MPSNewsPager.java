/*
 * Shows MPSNewsFragment on its own screen: onCreate inflates news_pager and adds the fragment to
 * its container, and back presses go through finishActivity so the screen closes with the custom
 * zoom-in and right-out animation.
 */
package com.ralrano.model.main;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.gikoomlp.phone.homeinns.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.model.news.MPSNewsFragment;

public class MPSNewsPager extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_pager);
        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.tab_task_content_container, new MPSNewsFragment());
        ft.commit();
    }

    @Override
	public boolean isUseGestureView() {
		return true;
	}
	
	@Override
	public void onBackPressed() {
		this.finishActivity();
	}
	
	public void finishActivity() {
		this.finish();
		// Called right after finish() so the animation applies to this screen's closing
		// transition.
		overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
	}   
}
