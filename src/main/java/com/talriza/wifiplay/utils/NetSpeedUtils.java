package com.talriza.wifiplay.utils;

import android.net.TrafficStats;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Samples the device's received bytes once a second while a guest syncs with the host, and logs
 * the download speed. start runs from ClientNetUtils, stop when the play service ends.
 */
public class NetSpeedUtils {
    private static final NetSpeedUtils INSTANCE = new NetSpeedUtils();
    private Timer timer;
    private long lastRxBytes;

    public static NetSpeedUtils getInstance() {
        return INSTANCE;
    }

    public synchronized void start() {
        if (timer != null) {
            return;
        }
        lastRxBytes = TrafficStats.getTotalRxBytes();
        timer = new Timer("NetSpeed", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                long rxBytes = TrafficStats.getTotalRxBytes();
                LogUtils.logDebug("NetSpeedUtils", "download speed:" + (rxBytes - lastRxBytes) / 1024 + "KB/s");
                lastRxBytes = rxBytes;
            }
        }, 1000, 1000);
    }

    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
