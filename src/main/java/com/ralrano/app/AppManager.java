/*
 * Keeps one process-wide list of open activities, filled and emptied by BaseActivity's onCreate
 * and onDestroy, so that logout can finish them all at once.
 */
package com.ralrano.app;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录打开的页面，退出登录时统一关闭
 */
public class AppManager {
    private static AppManager instance = new AppManager();
    private List<Activity> mActivities = new ArrayList<Activity>();

    public static AppManager getAppManager() {
        return instance;
    }

    public void addActivity(Activity activity) {
        mActivities.add(activity);
    }

    public void removeActivity(Activity activity) {
        mActivities.remove(activity);
    }

    public void finishAllActivity() {
        // Iterates over a copy so that any removal made while finishing cannot disturb the loop.
        for (Activity activity : new ArrayList<Activity>(mActivities)) {
            activity.finish();
        }
        mActivities.clear();
    }
}
