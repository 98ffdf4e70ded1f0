/*
 * Called once PermissionActivity finds nothing left to request, or runs below API 23.
 */
package com.talriza.wifiplay.utils.permission;

public interface PermissionCallback {
    void onComplete();
}
