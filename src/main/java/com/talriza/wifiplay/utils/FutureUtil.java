package com.talriza.wifiplay.utils;

import java.util.concurrent.Future;

public final class FutureUtil {

    /** Cancels a scheduled task without interrupting a run in progress; null does nothing. */
    public static void cancel(Future<?> future) {
        if (future != null && !future.isDone()) {
            future.cancel(false);
        }
    }
}
