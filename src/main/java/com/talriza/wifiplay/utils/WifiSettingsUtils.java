package com.talriza.wifiplay.utils;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

public class WifiSettingsUtils {
    public static void openWifiSettings(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }
}
