package com.talriza.wifiplay.utils;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.talriza.wifiplay.activity.MyApp;

/**
 * The runtime permissions the app asks for: location (Wi-Fi scan and hotspot), storage (music
 * files) and camera (the QR ticket).
 */
public class PermissionList {
    public static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };

    /** True when every permission of PERMISSIONS is granted. */
    public static boolean checkPermissions() {
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(MyApp.getInstance(), permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
