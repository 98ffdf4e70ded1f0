/*
 * One shared instance turns a ReportException into a single error entry through the logger in
 * DeviceNetworkUtils.
 */
package com;

import android.os.Bundle;
import android.util.Log;

/**
 * Writes a reported error, with its extras, to Athena's log.
 */
public class ErrorReporter {
    private static final ErrorReporter instance = new ErrorReporter();

    public static ErrorReporter getInstance() {
        return instance;
    }

    public void report(ReportException exception) {
        Bundle extras = exception.getExtras();
        // The entry holds the message, then the extras if there are any, then the stack trace of
        // the cause on a new line. A null cause gives an empty trace.
        DeviceNetworkUtils.logger.error(exception.getErrorMessage() + (extras == null ? "" : " " + extras)
                + "\n" + Log.getStackTraceString(exception.getCause()));
    }
}
