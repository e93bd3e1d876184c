/*
 * Small static helpers: a double-click guard shared by all callers and a dp-to-pixel conversion.
 */
package com.ralrano.utils;

import android.content.Context;
import android.os.SystemClock;

public class GKUtils {
    /**
     * Long.MIN_VALUE makes the first difference overflow to a negative number, so the first click
     * is never reported as fast.
     */
    private static long sLastClickTime = Long.MIN_VALUE;

    /**
     * 500 毫秒内的重复点击
     */
    public static boolean isFastDoubleClick() {
        long now = SystemClock.elapsedRealtime();
        long diff = now - sLastClickTime;
        sLastClickTime = now;
        // Clicks at 10000 and 10300 ms give a diff of 300, which is fast; 10300 and 10900 give
        // 600, which is not; the time is updated on every call.
        return diff >= 0 && diff < 500;
    }

    public static float convertDpToPixel(Context context, float dp) {
        // e.g. 16 dp at density 2.0 gives 32.0 px, with no rounding.
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
