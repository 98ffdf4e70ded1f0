/*
 * Callback contract registered with IPlayControl.addStateListener and removed with
 * removeStateListener. Its two methods share one signature: a Song, an int index and an int
 * status.
 */
package com.talriza.wifiplay.aidl;

/**
 * Binder interface: Tells when the current song starts (status 12) or stops (status 14). The play service runs in the app's process, so its
 * calls reach the Stub directly.
 */
public interface OnPlayStatusChangedListener extends android.os.IInterface {

    abstract class Stub extends android.os.Binder implements com.talriza.wifiplay.aidl.OnPlayStatusChangedListener {
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    }

    /**
     * A subclass of Stub must implement both methods, start and stop alike.
     */
    void onPlayStarted(Song song, int index, int status) throws android.os.RemoteException;

    void onPlayStopped(Song song, int index, int status) throws android.os.RemoteException;

    String DESCRIPTOR = "com.talriza.wifiplay.aidl.OnPlayStatusChangedListener";
}
