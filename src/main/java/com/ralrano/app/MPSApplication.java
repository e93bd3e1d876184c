/*
 * Keeps the application context and one shared Volley request queue in static fields for global
 * access; both stay null until onCreate has run.
 */
package com.ralrano.app;

import android.app.Application;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class MPSApplication extends Application {
    public static boolean hasShowSuperGuide = false;

    private static Context sContext;
    private static RequestQueue sRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = this;
        // 全局共用一个请求队列
        if (sRequestQueue != null) {
            // If a queue is already stored, it is stopped before being replaced, so two queues do
            // not keep running.
            sRequestQueue.stop();
        }
        sRequestQueue = Volley.newRequestQueue(this);
    }

    public static Context getContext() {
        return sContext;
    }

    public static RequestQueue getRequestQueue() {
        return sRequestQueue;
    }
}
