/*
 * Creates single-thread scheduled executors and optionally keeps them in a registry. A shared
 * purge thread then sweeps that registry at a fixed period. The static initializer reads
 * purgeEnabled and purgePeriodSeconds from system properties before starting the purge thread, so
 * both are fixed for the process. newScheduledExecutor registers each new pool when purging is
 * enabled. PurgeTask then removes pools that are shut down and calls purge on the rest to drop
 * cancelled tasks.
 */
package com;

import io.reactivex.internal.schedulers.RxThreadFactory;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class SchedulerPoolFactory {
    /**
     * Used as a concurrent set: each executor is both key and value.
     */
    static final Map<ScheduledThreadPoolExecutor, Object> executors = new ConcurrentHashMap<>();
    public static final boolean purgeEnabled;
    public static final int purgePeriodSeconds;
    static final AtomicReference<ScheduledExecutorService> purgeThread = new AtomicReference<>();

    static final class PurgeConfig {
        boolean enabled;
        int periodSeconds;

        PurgeConfig() {
        }

        /**
         * Missing rx2.purge-enabled means enabled. The period defaults to 1 when purging is
         * disabled, the property is absent or the value is not an integer, e.g. "abc" gives 1.
         * Parsed values are not range-checked, and scheduleAtFixedRate needs a positive period.
         */
        public void readFrom(Properties properties) {
            if (properties.containsKey("rx2.purge-enabled")) {
                this.enabled = Boolean.parseBoolean(properties.getProperty("rx2.purge-enabled"));
            } else {
                this.enabled = true;
            }
            if (!this.enabled || !properties.containsKey("rx2.purge-period-seconds")) {
                this.periodSeconds = 1;
                return;
            }
            try {
                this.periodSeconds = Integer.parseInt(properties.getProperty("rx2.purge-period-seconds"));
            } catch (NumberFormatException unused) {
                this.periodSeconds = 1;
            }
        }
    }

    // Drops shut-down executors and purges cancelled tasks from the rest.
    static final class PurgeTask implements Runnable {
        PurgeTask() {
        }

        @Override
        public void run() {
            // Iterating over a copy of the keys lets entries be removed during the loop.
            for (ScheduledThreadPoolExecutor scheduledThreadPoolExecutor : new ArrayList<>(SchedulerPoolFactory.executors.keySet())) {
                if (scheduledThreadPoolExecutor.isShutdown()) {
                    SchedulerPoolFactory.executors.remove(scheduledThreadPoolExecutor);
                } else {
                    scheduledThreadPoolExecutor.purge();
                }
            }
        }
    }

    static {
        Properties properties = System.getProperties();
        PurgeConfig purgeConfig = new PurgeConfig();
        purgeConfig.readFrom(properties);
        purgeEnabled = purgeConfig.enabled;
        purgePeriodSeconds = purgeConfig.periodSeconds;
        // Runs after both finals are assigned, since startPurgeThread reads purgePeriodSeconds.
        startPurgeIfEnabled();
    }

    public static void startPurgeIfEnabled() {
        startPurgeThread(purgeEnabled);
    }

    static void startPurgeThread(boolean enabled) {
        if (enabled) {
            while (true) {
                // Compare-and-set installs at most one purge pool. A caller that loses the race
                // shuts its own pool down, loops, sees the installed one and returns.
                ScheduledExecutorService scheduledExecutorService = purgeThread.get();
                if (scheduledExecutorService == null) {
                    ScheduledExecutorService newScheduledThreadPool = Executors.newScheduledThreadPool(1, new RxThreadFactory("RxSchedulerPurge"));
                    if (purgeThread.compareAndSet(scheduledExecutorService, newScheduledThreadPool)) {
                        PurgeTask purgeTask = new PurgeTask();
                        int i = purgePeriodSeconds;
                        // The first sweep runs one period after start and then once per period.
                        newScheduledThreadPool.scheduleAtFixedRate(purgeTask, (long) i, (long) i, TimeUnit.SECONDS);
                        return;
                    }
                    newScheduledThreadPool.shutdownNow();
                } else {
                    return;
                }
            }
        }
    }

    public static ScheduledExecutorService newScheduledExecutor(ThreadFactory threadFactory) {
        ScheduledExecutorService newScheduledThreadPool = Executors.newScheduledThreadPool(1, threadFactory);
        registerForPurge(purgeEnabled, newScheduledThreadPool);
        return newScheduledThreadPool;
    }

    static void registerForPurge(boolean enabled, ScheduledExecutorService scheduledExecutorService) {
        // Only ScheduledThreadPoolExecutor instances are kept, because PurgeTask calls purge,
        // which that class provides.
        if (enabled && (scheduledExecutorService instanceof ScheduledThreadPoolExecutor)) {
            executors.put((ScheduledThreadPoolExecutor) scheduledExecutorService, scheduledExecutorService);
        }
    }
}
