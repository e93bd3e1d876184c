/*
 * Settings screen built from a SettingMainView created in code. Its callbacks send the menu button
 * to back navigation and the header to the user-setting page. The theme, more and about-us
 * callbacks do nothing. Opening and closing use paired slide and zoom animations.
 */
package com.ralrano.model.settings;

import android.content.Intent;
import android.os.Bundle;

import com.gikoomlp.phone.homeinns.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.views.SettingMainView;

/** 设置页 */
public class MPSSettingPager extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingMainView view = new SettingMainView(this);
        view.setOnMainComponentClickListener(new SettingMainView.OnMainComponentClickListener() {
            @Override
            public void onMenuClick() {
                // Goes through onBackPressed so the menu button closes the page with the same exit
                // animation as the back key.
                onBackPressed();
            }

            @Override
            public void onOpenHead() {
                startActivity(new Intent(MPSSettingPager.this, MPSUserSettingPager.class));
                // Must follow startActivity to apply to this transition: the new page slides in
                // from the right while this one zooms out.
                overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
            }

            // 主题、更多、关于我们在此版本无页面
            @Override
            public void onOpenTheme() {
            }

            @Override
            public void onOpenMore() {
            }

            @Override
            public void onOpenAboutUs() {
            }
        });
        setContentView(view);
    }

    @Override
    public void onBackPressed() {
        finish();
        // Called right after finish so the page below zooms back to full size while this page
        // slides out to the right.
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }
}
