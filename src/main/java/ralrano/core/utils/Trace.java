/*
 * Forwards an info-level message and its tag unchanged to Android's Log.
 */
package ralrano.core.utils;

import android.util.Log;

public class Trace {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
