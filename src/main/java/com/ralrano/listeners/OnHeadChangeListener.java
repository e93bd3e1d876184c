/*
 * Callback carrying a changed header as its new string value.
 */
package com.ralrano.listeners;

public interface OnHeadChangeListener {
    void onHeadChanged(String header);
}
