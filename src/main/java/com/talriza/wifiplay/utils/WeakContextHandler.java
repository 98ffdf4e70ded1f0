package com.talriza.wifiplay.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

/**
 * A main-thread Handler that holds its activity weakly and hands a message on only while that
 * activity is alive and not finishing.
 */
public abstract class WeakContextHandler extends Handler {
    private final WeakReference<Activity> activityRef;

    public WeakContextHandler(Activity activity) {
        super(Looper.getMainLooper());
        activityRef = new WeakReference<>(activity);
    }

    @Override
    public final void handleMessage(@NonNull Message msg) {
        Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        handleMessageSafely(msg);
    }

    public abstract void handleMessageSafely(@NonNull Message message);
}
