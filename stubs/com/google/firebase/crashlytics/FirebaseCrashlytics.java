/*
 * Stand-in for Firebase Crashlytics (a Google service the package registry does not serve), with
 * only the member this app calls: a recorded exception goes to the log; nothing is sent anywhere.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    /**
     * This stub returns its instance without an initialized FirebaseApp, unlike the real
     * getInstance.
     */
    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void recordException(Throwable throwable) {
        Log.e("FirebaseCrashlytics", "non-fatal exception", throwable);
    }
}
