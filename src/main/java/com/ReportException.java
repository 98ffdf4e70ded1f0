/*
 * An exception carrying a message plus either a cause or a Bundle of extras, with static helpers
 * that pass it to the ErrorReporter singleton.
 */
package com;

import android.os.Bundle;

public class ReportException extends Exception {

    private String errorMessage;
    private Bundle extras;

    public ReportException(String pErrorMessage, Throwable pThrowable) {
        super(pErrorMessage, pThrowable);
        this.errorMessage = pErrorMessage;
        this.extras = null;
    }

    /**
     * Has no cause; the Bundle is kept for getExtras.
     */
    public ReportException(String pErrorMessage, Bundle extras) {
        super(pErrorMessage, null);
        this.errorMessage = pErrorMessage;
        this.extras = extras;
    }

    public static void report(ReportException reportException) {
        ErrorReporter.getInstance().report(reportException);
    }

    public static void report(String errorMessage, Throwable throwable) {
        ErrorReporter.getInstance().report(new ReportException(errorMessage, throwable));
    }

    /**
     * Package-private accessors for the reporter; getExtras returns null for exceptions made with
     * the Throwable constructor.
     */
    String getErrorMessage() {
        return this.errorMessage;
    }

    Bundle getExtras() {
        return this.extras;
    }
}
