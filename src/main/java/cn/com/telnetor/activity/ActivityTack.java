/*
 * Keeps one process-wide list of open activities so the app can close them all at once. Activities
 * register when created and unregister when destroyed. exitApp finishes each tracked activity that
 * is not already finishing, then empties the list.
 */
package cn.com.telnetor.activity;

import android.app.Activity;

import java.util.Vector;

/**
 * 管理打开的界面，退出应用时全部关闭
 */
public class ActivityTack {
    private static ActivityTack tack = new ActivityTack();
    private Vector<Activity> activityList = new Vector<Activity>();

    private ActivityTack() {
    }

    public static ActivityTack getInstanse() {
        return tack;
    }

    public void addActivity(Activity activity) {
        if (!activityList.contains(activity)) {
            activityList.add(activity);
        }
    }

    public void removeActivity(Activity activity) {
        activityList.remove(activity);
    }

    /**
     * 关闭所有界面，退出应用
     */
    public void exitApp() {
        // Walks a copy so that removals made while finishing cannot change the list being
        // iterated.
        for (Activity activity : new Vector<Activity>(activityList)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activityList.clear();
    }
}
