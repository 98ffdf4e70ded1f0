package com.talriza.wifiplay.utils;

import android.app.ActivityManager;
import android.content.Context;

public class ServiceUtil {
    /** True when a service of the given class runs (since Android 8.0, among this app's own). */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
