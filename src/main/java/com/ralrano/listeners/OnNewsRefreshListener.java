/*
 * Callback with no arguments, signalling that news should be refreshed.
 */
package com.ralrano.listeners;

public interface OnNewsRefreshListener {
    void onNewsRefresh();
}
