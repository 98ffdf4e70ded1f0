/*
 * Abstract PermissionCallback that adds nothing, so concrete subclasses must still implement
 * onComplete.
 */
package com.talriza.wifiplay.utils.permission;

public abstract class AbstractPermissionCallback implements PermissionCallback {
}
