/*
 * Interface with no methods; implementing it adds no callbacks.
 */
package com.ralrano.listeners;

public interface OnThemeChangeListener {
}
