/*
 * Reads telephony, settings and build identifiers through the context in SdkContext, so Athena
 * must be set up first. The telephony and serial readers catch any exception, including a
 * SecurityException for a missing permission, and return the empty string. getAid catches nothing
 * and only maps a null answer to the empty string.
 */
package com;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Arrays;

/**
 * The device identifiers Athena's "device" event carries. Each returns "" where the system
 * refuses it (the phone-state permission, or a newer Android that no longer hands it to apps).
 */
public class DeviceIds {

    /**
     * IMEI of the SIM slot.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getIid(int slot) {
        try {
            TelephonyManager tm = (TelephonyManager) SdkContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            // From Android O, getImei(slot) is used. Before that, getDeviceId(slot), its older
            // form, is used.
            String imei = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? tm.getImei(slot) : tm.getDeviceId(slot);
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * IMSI of the subscription.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getIsd(int subscriptionId) {
        try {
            TelephonyManager tm = (TelephonyManager) SdkContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            // A TelephonyManager bound to the subscription answers for that subscription rather
            // than for the default one.
            String imsi = tm.createForSubscriptionId(subscriptionId).getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (Exception e) {
            return "";
        }
    }

    @SuppressLint("HardwareIds")
    public static String getAid() {
        String aid = Settings.Secure.getString(SdkContext.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return aid == null ? "" : aid;
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getSn() {
        try {
            // From O, Build.getSerial is used and needs the phone-state permission. On older
            // releases Build.SERIAL is read.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Build.getSerial() : Build.SERIAL;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Whether the app asks for the network (INTERNET, granted at install to every app that asks).
     * Only then does Athena run its own scheduler; otherwise it hands events to the app's
     * track_event receiver.
     */
    public static boolean hasNetwork(Context context) {
        try {
            String[] requested = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            // Checks what the manifest asks for, not whether it was granted. A null list means no
            // permissions were requested.
            return requested != null && Arrays.asList(requested).contains(Manifest.permission.INTERNET);
        } catch (Exception e) {
            // A failed package lookup counts as no network.
            return false;
        }
    }
}
