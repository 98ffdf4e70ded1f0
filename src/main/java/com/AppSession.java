/*
 * Process-wide session state, which other classes read and write directly through the
 * package-private fields.
 */
package com;

/**
 * The session of the app in the foreground: ActivityLifecycleTracker starts a new id when the app
 * comes back and clears it when the app has stayed in the background for the timeout.
 */
public class AppSession {
    static volatile boolean sessionEnabled;
    /**
     * The empty id means no session, and hasSession treats it that way.
     */
    static volatile String sessionId = "";

    public static boolean isSessionEnabled() {
        return sessionEnabled;
    }

    public static void setSessionId(String sessionId) {
        AppSession.sessionId = sessionId;
    }

    public static long getSessionTimeout() {
        // Thirty seconds, in milliseconds.
        return 30 * 1000;
    }
}
