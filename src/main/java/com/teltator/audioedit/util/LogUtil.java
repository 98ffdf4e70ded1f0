/*
 * Writes error and info messages to the Android log under one tag; a null message is logged as the
 * text null.
 */
package com.teltator.audioedit.util;

import android.util.Log;

/**
 * Log calls of the audio editing package, under one tag.
 */
public class LogUtil {
    private static final String TAG = "AudioEdit";

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }
}
