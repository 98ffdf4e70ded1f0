/*
 * Exposes the play-control implementation under the service package, passing the Context straight
 * to it and adding nothing else.
 */
package com.talriza.wifiplay.service;

import android.content.Context;

import com.talriza.wifiplay.aidl.PlayControlImpl;

public class WifiPlayServiceHelper extends PlayControlImpl {
    public WifiPlayServiceHelper(Context context) {
        super(context);
    }
}
