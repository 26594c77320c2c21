package com.evletor.floathead.tool;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the app's screens so that releasing the floating head can close them all.
 */
public class AppTool {
    private static final List<Activity> activities = new ArrayList<>();

    public static void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static void clearActivity() {
        for (Activity activity : activities) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }
}
