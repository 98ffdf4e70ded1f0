/*
 * Shows short toasts near the bottom of the screen, offset 100 pixels upward, using the
 * application instance from MyApp. The string and resource showToast overloads share the static
 * currentToast and cancel the previous toast first, so only one of those is visible at a time. The
 * postToast variants move to the main thread and then call showToast. showToastOnMainThread builds
 * its own toast that never enters currentToast, so later calls do not cancel it.
 */
package com.talriza.wifiplay.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import androidx.annotation.StringRes;

import com.talriza.wifiplay.activity.MyApp;

public final class ToastUtils {
    /**
     * Holds the last toast shown by showToastWithGravity. It is read and written without locking,
     * so all access stays on the main thread.
     */
    private static Toast currentToast;

    /**
     * Toast.makeText needs a Looper on the calling thread, so this and showToast(String) are
     * called from the main thread.
     */
    public static void showToast(int resId) {
        String str = MyApp.getInstance().getString(resId);
        showToast(str);
    }

    public static void showToastOnMainThread(final int resId) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(MyApp.getInstance(),
                            MyApp.getInstance().getString(resId),Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.BOTTOM,0,100);
                toast.show();
            }
        });
    }

    public static void showToast(String strToast) {
        showToastWithGravity(strToast, Toast.LENGTH_SHORT, Gravity.BOTTOM);
    }

    private static void showToastWithGravity(String strToast, int duration, int gravity) {
        // Cancelling first stops the old message from lingering while the new one is shown.
        cancelCurrentToast();

        currentToast = Toast.makeText(MyApp.getInstance(), strToast, duration);
        currentToast.setGravity(gravity, 0, 100);
        currentToast.show();
    }

    private static void cancelCurrentToast() {
        if (currentToast != null) {
            currentToast.cancel();
            currentToast = null;
        }
    }

    public static void postToast(Context context, @StringRes int resId) {
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showToast(resId);
            }
        });
    }

    public static void postToast(Context context, String strContent) {
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showToast(strContent);
            }
        });
    }
}
