/*
 * Tab fragment whose only addition to PlainTabFragment is the zhiliao title string returned from
 * getTitleRes.
 */
package com.ralrano.model.zhiliao;

import com.gikoomlp.phone.homeinns.R;
import com.ralrano.app.PlainTabFragment;

/** 智库 */
public class MPSZhiliaoFragment extends PlainTabFragment {

    @Override
    protected int getTitleRes() {
        return R.string.plain_zhiliao;
    }
}
