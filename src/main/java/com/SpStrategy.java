/*
 * A subclass that adds only its own factory. create returns an instance that is already started,
 * typed as DefaultStrategy.
 */
package com;

/**
 * Athena's compat mode, chosen only where the device's own data service (provider
 * com.transsion.dataservice.provider) is installed. That service is not part of this app, so
 * events are kept on the device as DefaultStrategy keeps them.
 */
public class SpStrategy extends DefaultStrategy {
    public static DefaultStrategy create() {
        SpStrategy strategy = new SpStrategy();
        strategy.start();
        return strategy;
    }
}
