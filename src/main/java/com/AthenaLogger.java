/*
 * Builder fills one Config and build wraps it. Every log level checks enabled first. The debug
 * flag, unlike the others, has a setter, so it can be switched after build through getConfig.
 */
package com;

import android.util.Log;

/**
 * Athena's log, on logcat under one tag. debug lines show only in debug or verbose mode.
 */
public class AthenaLogger {
    /**
     * This is the same Config that Builder and getConfig hold, so a change to it takes effect on
     * the next log call.
     */
    private final Config config;

    private AthenaLogger(Config config) {
        this.config = config;
    }

    public Config getConfig() {
        return config;
    }

    public void debug(String msg) {
        if (config.enabled && (config.debug || config.verbose)) {
            Log.d(config.tag, msg);
        }
    }

    public void info(String msg) {
        if (config.enabled) {
            Log.i(config.tag, msg);
        }
    }

    public void error(String msg) {
        if (config.enabled) {
            Log.e(config.tag, msg);
        }
    }

    public void logBanner(String msg) {
        // Goes to DeviceNetworkUtils without checking this logger's flags.
        DeviceNetworkUtils.logBanner(msg);
    }

    public static class Config {
        private String tag;
        private boolean enabled;
        private boolean verbose;
        private boolean debug;

        public void setDebug(boolean debug) {
            this.debug = debug;
        }
    }

    public static class Builder {
        /**
         * Every build call wraps this same Config, so two loggers built from one Builder share
         * their settings.
         */
        private final Config config = new Config();

        public Builder setTag(String tag) {
            config.tag = tag;
            return this;
        }

        public Builder setEnabled(boolean enabled) {
            config.enabled = enabled;
            return this;
        }

        public Builder setVerbose(boolean verbose) {
            config.verbose = verbose;
            return this;
        }

        public AthenaLogger build() {
            return new AthenaLogger(config);
        }
    }
}
