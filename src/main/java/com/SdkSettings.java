/*
 * Static flags in volatile fields, plus readers that combine them with SdkContext, AppSession and
 * the test tool. isReady is the check for whether to record.
 */
package com;

/**
 * Athena's switches: offline (nothing is recorded), debug mode, and the session of the host app.
 */
public class SdkSettings {
    /**
     * Folder under the app's files dir that holds Athena's files.
     */
    public static final String DEVICE_CONFIG_PATH = "athena";
    private static volatile boolean offline;
    private static volatile boolean debugMode;

    /**
     * Events are recorded only once Athena has a context and while it is not offline.
     */
    public static boolean isReady() {
        // Both conditions must hold, so this is false before setContext and while offline.
        return SdkContext.isInit() && !offline;
    }

    public static void setOffline(boolean offline) {
        SdkSettings.offline = offline;
    }

    public static void setDebugMode(boolean debugMode) {
        SdkSettings.debugMode = debugMode;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Test mode is on while the test tool is attached.
     */
    public static boolean isTestMode() {
        return Athena.getTestTool() != null;
    }

    /**
     * Turns the activity session on or off. The channel name is not stored: with no upload,
     * events carry only their tid.
     */
    public static void setSession(String channel, boolean enabled) {
        // Only the enabled flag is stored. The session id itself is set through
        // AppSession.setSessionId.
        AppSession.sessionEnabled = enabled;
    }

    public static boolean hasSession() {
        // A session counts only when it is enabled and its id is not empty, so enabling alone adds
        // no scode to events.
        return AppSession.isSessionEnabled() && !"".equals(AppSession.sessionId);
    }

    public static String getSessionId() {
        return AppSession.sessionId;
    }
}
