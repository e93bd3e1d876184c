/*
 * Callback with no arguments, signalling that tasks should be refreshed.
 */
package com.ralrano.listeners;

public interface OnTaskRefreshListener {
    void onTaskRefresh();
}
