/*
 * Callbacks that report home-tab badge changes: a task count for the task tab and on/off flags for
 * the other three tabs.
 */
package com.ralrano.model.main;

/** 首页各标签的状态回调（角标） */
public interface TabActionListener {
    void onTabTaskCountChanged(int count);

    void onTabToolStatusChanged(boolean status);

    void onTabFindStatusChanged(boolean status);

    void onTabNewsStatusChanged(boolean status);
}
