/*
 * Creates one shared instance on first use, over the preferences file named by
 * SdkSettings.DEVICE_CONFIG_PATH, and reads string values from it.
 */
package com;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Athena's saved settings, in the app's private preferences file "athena".
 */
public class ConfigStore {
    private static ConfigStore instance;
    private final SharedPreferences prefs;

    private ConfigStore(Context context) {
        prefs = context.getSharedPreferences(SdkSettings.DEVICE_CONFIG_PATH, Context.MODE_PRIVATE);
    }

    public static synchronized ConfigStore getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so the singleton never holds on to an activity.
            instance = new ConfigStore(context.getApplicationContext());
        }
        return instance;
    }

    public String getString(String key) {
        // A missing key reads as the empty string, never as null.
        return prefs.getString(key, "");
    }
}
