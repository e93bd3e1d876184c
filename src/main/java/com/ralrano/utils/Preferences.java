/*
 * Static typed read/write helpers over one private SharedPreferences file named "mps_prefs",
 * reached through the application context. Each write is committed before the call returns.
 */
package com.ralrano.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralrano.app.MPSApplication;

public class Preferences {

    /**
     * Looked up on every call. MODE_PRIVATE keeps the file readable only by this app.
     */
    private static SharedPreferences get() {
        return MPSApplication.getContext().getSharedPreferences("mps_prefs", Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue) {
        return get().getString(key, defValue);
    }

    /**
     * commit writes synchronously on the calling thread. For strings, a null value removes the
     * key, which is how logout clears user data.
     */
    public static void putString(String key, String value) {
        get().edit().putString(key, value).commit();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return get().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        get().edit().putBoolean(key, value).commit();
    }

    public static int getInt(String key, int defValue) {
        return get().getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        get().edit().putInt(key, value).commit();
    }

    public static long getLong(String key, long defValue) {
        return get().getLong(key, defValue);
    }

    public static void putLong(String key, long value) {
        get().edit().putLong(key, value).commit();
    }
}
