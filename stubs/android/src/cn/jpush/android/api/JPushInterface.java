// Stand-in for the JPush client SDK (not served by any registry): no push server, only keeps whether push is stopped.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {
    private static final String TAG = "JPush";
    private static boolean sStopped;

    public static void init(Context context) {
        Log.i(TAG, "init");
    }

    public static void resumePush(Context context) {
        sStopped = false;
        Log.i(TAG, "resumePush");
    }

    public static void stopPush(Context context) {
        sStopped = true;
        Log.i(TAG, "stopPush");
    }

    public static boolean isPushStopped(Context context) {
        return sStopped;
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
