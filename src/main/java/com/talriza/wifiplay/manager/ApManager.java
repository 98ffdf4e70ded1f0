package com.talriza.wifiplay.manager;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;

import com.PartyConfig;
import com.talriza.wifiplay.utils.LogUtils;
import com.talriza.wifiplay.utils.WifiApUtils;

import java.lang.reflect.Method;

/**
 * The host's hotspot: whether it is on, switching it off, and starting it. A started hotspot
 * reports its configuration to the handler as message 2018 (obj: WifiConfiguration); a failed
 * start is broadcast as "actionPlayServiceOpenLocalApFailed".
 */
public class ApManager {

    public static boolean isApOn(Context context) {
        return WifiApUtils.isWifiApEnabled(context);
    }

    public static boolean closeAp(Context context) {
        return WifiApUtils.disableWifiAp(context);
    }

    /**
     * From API 26 a local-only hotspot is started (the system picks its name and password; its
     * reservation is kept in PartyConfig.hotspotReservation so it can be closed). Below API 26
     * the hotspot is switched on by reflection with the given name and password. Errors reach the
     * caller.
     */
    public static void openAp(final Context context, String ssid, String password, final Handler handler) throws Exception {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            wifiManager.startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback() {
                @Override
                public void onStarted(WifiManager.LocalOnlyHotspotReservation reservation) {
                    PartyConfig.hotspotReservation = reservation;
                    WifiConfiguration config = reservation.getWifiConfiguration();
                    if (config == null && Build.VERSION.SDK_INT >= 30) {
                        // A hotspot secured other than by WPA2-PSK has no WifiConfiguration form.
                        SoftApConfiguration softAp = reservation.getSoftApConfiguration();
                        config = new WifiConfiguration();
                        config.SSID = softAp.getSsid();
                        config.preSharedKey = softAp.getPassphrase();
                    }
                    handler.obtainMessage(2018, config).sendToTarget();
                }

                @Override
                public void onFailed(int reason) {
                    LogUtils.logError("ServiceApTag", "ApManager openAp onFailed reason:" + reason);
                    context.sendBroadcast(new Intent("actionPlayServiceOpenLocalApFailed").setPackage(context.getPackageName()));
                }
            }, handler);
        } else {
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = ssid;
            config.preSharedKey = password;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            method.invoke(wifiManager, config, true);
            handler.obtainMessage(2018, config).sendToTarget();
        }
    }
}
