package com.talriza.wifiplay.activity;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * The Application named in the manifest. Every activity is tracked through the lifecycle
 * callbacks, so hasActivity also sees activities that never call addActivity themselves.
 */
public class MyApp extends Application {
    private static MyApp instance;

    /** Null or true: the chooser removes the old Wi-Fi network and clears the transfer files. */
    public static Boolean flagValue;
    /** Set true by the leave paths of the party screens, false when a party is entered. */
    public static boolean enabledFlag;
    public static boolean isSystemApp;

    private final List<Activity> activities = new ArrayList<>();

    public static MyApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        isSystemApp = (getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                addActivity(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                removeActivity(activity);
            }
        });
    }

    public synchronized void addActivity(Activity activity) {
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public synchronized boolean hasActivity(Class<? extends Activity> cls) {
        for (Activity activity : activities) {
            if (activity.getClass() == cls) {
                return true;
            }
        }
        return false;
    }

    /** Finishes every open activity and ends the process. */
    public void exitApp() {
        List<Activity> open;
        synchronized (this) {
            open = new ArrayList<>(activities);
            activities.clear();
        }
        for (Activity activity : open) {
            activity.finish();
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void runGc() {
        System.gc();
    }

    /** Lets the chooser's clean-up (old network, transfer files) run again on its next start. */
    public void enableFlagReset() {
        flagValue = null;
    }
}
