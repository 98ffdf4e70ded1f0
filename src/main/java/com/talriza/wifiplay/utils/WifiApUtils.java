/*
 * Turns off the Wi-Fi hotspot and checks its state by calling hidden framework methods through
 * reflection. On API 26 and above, disableWifiAp calls ConnectivityManager.stopTethering. Below
 * that, it fetches the current hotspot configuration and passes it to WifiManager.setWifiApEnabled
 * with false. Caught reflective failures end in false, so false can mean an error, a blocked
 * hidden API or, on the legacy path, a hotspot that was already off.
 */
package com.talriza.wifiplay.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WifiApUtils {

    public static boolean disableWifiAp(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            boolean isDisabled = stopTethering(context);
            return isDisabled;
        }

        return disableWifiApLegacy(context);
    }

    private static boolean disableWifiApLegacy(Context context) {
        boolean isDisabled = false;
        WifiManager wifiManager = (WifiManager) context.getSystemService(context.WIFI_SERVICE);

        // Skips the reflection and returns false when the hotspot is already off.
        if (isWifiApEnabled(context)) {
            try {
                Method method = wifiManager.getClass().getMethod("getWifiApConfiguration");
                method.setAccessible(true);
                // setWifiApEnabled takes a configuration, so the current one is read first and
                // passed back unchanged.
                WifiConfiguration config = (WifiConfiguration) method.invoke(wifiManager);
                Method method2 = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
                // The unboxing cast throws NullPointerException if the call returns null. That
                // exception and other runtime exceptions not caught below propagate to the caller.
                isDisabled = (Boolean) method2.invoke(wifiManager, config, false);
            } catch (NoSuchMethodException ex) {
                ex.printStackTrace();
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            } catch (IllegalAccessException ex) {
                ex.printStackTrace();
            } catch (InvocationTargetException ex) {
                ex.printStackTrace();
            }
        }

        return isDisabled;
    }

    private static boolean stopTethering(Context context) {
        boolean isDisabled = false;
        ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        try {
            Class<?> connectivityManager = mConnectivityManager.getClass();

            // getDeclaredMethod searches only the runtime class itself, not its superclasses.
            Method startTetherService = connectivityManager.getDeclaredMethod("stopTethering", new Class[]{Integer.TYPE});
            startTetherService.invoke(mConnectivityManager, new Object[]{ConnectivityManager.TYPE_MOBILE});

            // True means the invoke returned without throwing, not that the hotspot is confirmed
            // off.
            isDisabled = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return isDisabled;
    }

    public static boolean isWifiApEnabled(Context context) {
        boolean isEnable = false;
        WifiManager manager = (WifiManager) context.getSystemService(context.WIFI_SERVICE);

        try {
            Method method = manager.getClass().getMethod("isWifiApEnabled");
            method.setAccessible(true);
            // Any failure, including the method being unavailable on the platform, leaves the
            // result false.
            isEnable = (Boolean) method.invoke(manager);
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return isEnable;
    }
}
