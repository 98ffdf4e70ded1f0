/*
 * Shuts down and probes executors while tolerating null input: null arrays, empty arrays and null
 * elements are skipped, and isAlive reports false for null. Shutdown is immediate via shutdownNow,
 * and nothing waits for termination, so tasks may still be finishing when a call returns.
 */
package com.talriza.wifiplay.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

public final class ExecutorUtils {

    public static void shutdownAll(final ExecutorService... services) {
        if (services != null && services.length > 0) {
            for(ExecutorService executorService : services) {
                if (executorService != null) {
                    if (!executorService.isTerminated() && !executorService.isShutdown()) {
                        // shutdownNow interrupts running tasks and drops queued ones; the returned
                        // list of tasks that never started is discarded.
                        executorService.shutdownNow();
                    }
                }
            }
        }
    }

    /**
     * Calls whose arguments are all ThreadPoolExecutor resolve to this more specific overload,
     * which also skips pools that are already terminating.
     */
    public static void shutdownAll(final ThreadPoolExecutor... services) {
        if (services != null && services.length > 0) {
            for(ThreadPoolExecutor executorService : services) {
                if (executorService != null) {
                    if (!executorService.isTerminated()
                            && !executorService.isTerminating()
                            && !executorService.isShutdown()) {
                        executorService.shutdownNow();
                    }
                }
            }
        }
    }

    /**
     * True only while the pool still accepts work. It is false for null and false once shutdown
     * has started, whether the pool is still terminating or has fully terminated.
     */
    public static boolean isAlive(ThreadPoolExecutor executor) {
        if (executor != null) {
            if (!executor.isTerminated() && !executor.isTerminating() && !executor.isShutdown()) {
                return true;
            }
        }

        return false;
    }

    public static boolean isAlive(ExecutorService service) {
        if (service != null) {
            if (!service.isTerminated() && !service.isShutdown()) {
                return true;
            }
        }

        return false;
    }
}
