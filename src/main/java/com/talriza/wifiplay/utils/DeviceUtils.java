/*
 * Reads device and package facts from the Android platform and turns failures into fallback values
 * instead of exceptions. getDeviceName and the two version lookups print what they catch and
 * return a default. isAppInstalled maps any failure to false. getDeviceName gets its content
 * resolver from MyApp.getInstance(), while the other methods use the Context passed in.
 */
package com.talriza.wifiplay.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.talriza.wifiplay.activity.MyApp;

public class DeviceUtils {

    public static String getDeviceName() {
        String deviceName = null;

        try {
            // Two specific brands keep the user-visible name in the global device_name setting.
            // All others are read from the secure bluetooth_name setting. A null Build.BRAND or a
            // missing MyApp instance throws inside the try and falls through to the fallback
            // below.
            if (Build.BRAND.equalsIgnoreCase("Infinix") || Build.BRAND.equalsIgnoreCase("TECNO")) {
                deviceName = Settings.Global.getString(MyApp.getInstance().getContentResolver(), "device_name");
            } else {
                deviceName = Settings.Secure.getString(MyApp.getInstance().getContentResolver(), "bluetooth_name");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // A null or empty value from either setting falls back to the Build.DEVICE code name.
        if (TextUtils.isEmpty(deviceName)) {
            deviceName = Build.DEVICE;
        }

        return deviceName;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            PackageManager pieceManager = context.getPackageManager();
            // Only success matters here: the returned ApplicationInfo is discarded, and any thrown
            // exception, such as NameNotFoundException, makes the method return false.
            pieceManager.getApplicationInfo(packageName, 0x2000);
            return true;
        } catch (Exception ex) {
            // not installed or not visible
        }

        return false;
    }

    public static  String getVersionName(Context context) {
        String versionName = "";

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (pInfo != null) {
                // versionName comes from the manifest and can be null, so callers may get null
                // rather than the empty default.
                versionName = pInfo.versionName;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return versionName;
    }

    public static int getVersionCode(Context context, String packageName) {
        // -1 is returned when the package is not found or the lookup throws.
        int versionCode = -1;

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            if (pInfo != null) {
                versionCode = pInfo.versionCode;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return versionCode;
    }
}
