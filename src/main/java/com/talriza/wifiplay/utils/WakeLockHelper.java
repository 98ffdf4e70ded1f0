/*
 * Holds one wake lock created from the application PowerManager at construction. acquireWakeLock
 * takes the lock only when it is not already held, and it stays held until releaseWakeLock.
 * Releasing also clears both fields, so a released helper cannot acquire again and a new instance
 * is needed.
 */
package com.talriza.wifiplay.utils;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

public class WakeLockHelper {
    PowerManager powerManager;
    PowerManager.WakeLock mWakeLock;

    public WakeLockHelper(Context context) {
        this.powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        this.mWakeLock = this.powerManager.newWakeLock(1, "exampleco:instantmsgwakelocktag1");
    }

    public void acquireWakeLock() {
        if (this.mWakeLock != null && !this.mWakeLock.isHeld()) {
            this.mWakeLock.acquire();
        }
    }

    public void releaseWakeLock() {
        if (this.mWakeLock != null && this.mWakeLock.isHeld()) {
            this.mWakeLock.release();
            this.mWakeLock = null;
            this.powerManager = null;
            Log.d("PowerManagerTag", "releaseWakeLock. mWakeLockHelper.release. execute.");
        }
    }
}
