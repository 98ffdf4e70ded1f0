/*
 * Process-wide static state in volatile fields, so a value set on one thread is seen by the
 * others. isInit is true only after setContext has run.
 */
package com;

import android.content.Context;

/**
 * The context Athena works in, set once by Athena.init, and the SDK's debug flag.
 */
public class SdkContext {
    private static volatile Context context;
    private static volatile boolean debug;

    public static boolean isInit() {
        return context != null;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Keeps the application context: Athena casts it to Application.
     */
    public static void setContext(Context context) {
        // Keeps the application context, which outlives any activity passed in, so no activity is
        // held here.
        SdkContext.context = context.getApplicationContext();
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void setDebug(boolean debug) {
        SdkContext.debug = debug;
    }
}
