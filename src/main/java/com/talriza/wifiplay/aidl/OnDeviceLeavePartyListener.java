/*
 * Callback contract registered with IPlayControl.addPlaylistListener and removed with
 * removePlaylistListener. The Stub attaches itself under DESCRIPTOR, so the listener object is its
 * own binder.
 */
package com.talriza.wifiplay.aidl;

/**
 * Binder interface: Tells of guests leaving and of the party closing. The play service runs in the app's process, so its
 * calls reach the Stub directly.
 */
public interface OnDeviceLeavePartyListener extends android.os.IInterface {

    abstract class Stub extends android.os.Binder implements com.talriza.wifiplay.aidl.OnDeviceLeavePartyListener {
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    }

    /**
     * Only onDeviceLeft carries data, two Strings. The four other callbacks take no arguments, so
     * a receiver learns nothing beyond which method was called.
     */
    void onDeviceLeft(String ip, String uuid) throws android.os.RemoteException;

    void onPartyClosed() throws android.os.RemoteException;

    void onLeaveRequested() throws android.os.RemoteException;

    void onLeaveConfirmed() throws android.os.RemoteException;

    void onKicked() throws android.os.RemoteException;

    String DESCRIPTOR = "com.talriza.wifiplay.aidl.OnDeviceLeavePartyListener";
}
