/*
 * An eager singleton whose enabled flag starts true and has no setter, so isEnabled always returns
 * true.
 */
package com;

/**
 * Whether Athena sends the device's identifiers (event "device" under tid 9999). There is no
 * server to send another config, so the default stays.
 */
public class DeviceInfoConfig {
    private static final DeviceInfoConfig instance = new DeviceInfoConfig();
    private boolean enabled = true;

    public static DeviceInfoConfig getInstance() {
        return instance;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
