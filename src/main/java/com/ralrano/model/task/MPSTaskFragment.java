/*
 * Task tab fragment that supplies its title through getTitleRes, taking the string from
 * ralrano.core's R rather than the app's R.
 */
package com.ralrano.model.task;

import com.ralrano.app.PlainTabFragment;

/** 任务标签页 */
public class MPSTaskFragment extends PlainTabFragment {

    @Override
    protected int getTitleRes() {
        return ralrano.core.R.string.menu_task;
    }
}
