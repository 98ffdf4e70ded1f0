/*
 * Finds out whether an activity class is at the top or at the root of any task that the activity
 * manager reports. It compares the full class name of each task's top and base components.
 */
package com;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

/**
 * Activity帮助类
 **/
public class ActivityUtils {

    /**
     * True when one of this app's tasks holds an activity of the given class name.
     */
    public static boolean isActivityRunning(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return false;
        // Integer.MAX_VALUE asks for every task the system will return. A missing service or a
        // null list counts as not running.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(Integer.MAX_VALUE);
        if (tasks == null) return false;
        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (isClass(task.topActivity, className) || isClass(task.baseActivity, className)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isClass(ComponentName component, String className) {
        // The class name must match exactly, so className must include the package. A null
        // component never matches.
        return component != null && className.equals(component.getClassName());
    }
}
