/*
 * Tab fragment that relies on PlainTabFragment for its page and only supplies the history title
 * string through getTitleRes.
 */
package com.ralrano.model.history;

import com.gikoomlp.phone.homeinns.R;
import com.ralrano.app.PlainTabFragment;

/** 历史任务标签页 */
public class MPSHistoryFragment extends PlainTabFragment {

    @Override
    protected int getTitleRes() {
        return R.string.plain_history;
    }
}
