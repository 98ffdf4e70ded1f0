/*
 * Sleeps the current thread for the given milliseconds. An interrupt just ends the sleep early and
 * is printed.
 */
package com.talriza.wifiplay.utils;

import android.util.Log;

public final class ThreadUtils {

    public static void sleep(long mills) {
        Log.d("ThreadUtils", "sleep. mills:" + mills);
        try {
            Thread.sleep(mills);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
