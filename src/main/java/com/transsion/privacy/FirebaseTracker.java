/*
 * Sets up Firebase Analytics for the app and attaches device and app details as user properties.
 * The constructor stores the context, gets the FirebaseAnalytics instance, then records the
 * channel, language, model, Android ID, storage and RAM totals, and version name. All state is
 * static, so a new instance overwrites the values from an earlier one. Turning collection on or
 * off and resetting data go straight to the stored FirebaseAnalytics object.
 */
package com.transsion.privacy;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.format.Formatter;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

class FirebaseTracker implements Tracker {

    private static FirebaseAnalytics analytics;
    private static Context appContext;
    private static String gaid;
    private static String deviceModel;
    private static long storageSize;
    private static long memorySize;
    private static String language;

    public FirebaseTracker(Context context, String channel) {
        appContext = context;
        // analytics must be set before setUserProperties, which uses it without a null check.
        analytics = FirebaseAnalytics.getInstance(appContext);
        setUserProperties(channel);
    }

    private static void setUserProperties(String channel) {
        // Stays empty if the package lookup throws; the exception is printed and setup goes on.
        String versionName = "";
        try {
            PackageInfo packageInfo = appContext.getPackageManager()
                    .getPackageInfo(appContext.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        gaid = getAndroidId(appContext);
        deviceModel = Build.MODEL;
        storageSize = getStorageBytes();
        memorySize = getTotalMemory(appContext);
        language = Locale.getDefault().getLanguage();

        analytics.setUserProperty("Channel", channel);
        analytics.setUserProperty("countryLanguage", language);
        analytics.setUserProperty("Model", deviceModel);
        analytics.setUserProperty("gaid", gaid);
        // formatFileSize turns raw byte counts into a short, readable size string for the property
        // value.
        analytics.setUserProperty("emmcsize", Formatter.formatFileSize(appContext, storageSize));
        analytics.setUserProperty("memsize", Formatter.formatFileSize(appContext, memorySize));
        analytics.setUserProperty("versionName", versionName);
    }

    private static long getStorageBytes() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stat.getBlockSizeLong();
        // Total bytes of the data partition, found as block count times block size. For example,
        // 1,000,000 blocks of 4096 bytes give 4,096,000,000.
        long totalSize = stat.getBlockCountLong() * blockSize;
        return totalSize;
    }

    private static long getTotalMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memoryInfo);
        // totalMem is the device's total RAM in bytes, as ActivityManager reports it.
        return memoryInfo.totalMem;
    }

    public void setEnabled(boolean enabled) {

    }

    public void setCollectionEnabled(boolean enabled) {
        // Skipped while analytics is still null, that is, before any tracker has been built.
        if (analytics != null) {
            analytics.setAnalyticsCollectionEnabled(enabled);
        }
    }

    /**
     * Returns the Settings.Secure ANDROID_ID, or an empty string when the context is null or the
     * lookup throws.
     */
    private static String getAndroidId(Context context) {
        if (context == null) {
            return "";
        }
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            //nothing todo
        }
        return "";
    }

    public void resetAnalytics() {
        if (analytics != null) {
            analytics.resetAnalyticsData();
        }
    }
}
