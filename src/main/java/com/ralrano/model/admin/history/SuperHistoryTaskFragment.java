/*
 * Holds one static proxy, typed to OnTaskRefreshListener, that passes onTaskRefresh to every
 * registered listener.
 */
package com.ralrano.model.admin.history;

import android.support.v4.app.Fragment;

import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnTaskRefreshListener;

/** 历史任务列表：发布成功后通过 listeners 刷新 */
public class SuperHistoryTaskFragment extends Fragment {
    public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnTaskRefreshListener.class);
}
