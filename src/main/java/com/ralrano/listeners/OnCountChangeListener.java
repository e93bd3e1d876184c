/*
 * Callback carrying a changed count as its new int value.
 */
package com.ralrano.listeners;

public interface OnCountChangeListener {
    void onCountChanged(int count);
}
