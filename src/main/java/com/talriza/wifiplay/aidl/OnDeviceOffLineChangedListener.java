/*
 * Callback contract registered through IPlayControl.addEqualizerListener and removed with
 * removeEqualizerListener. It reports an offline flag either for this device or for a named one.
 */
package com.talriza.wifiplay.aidl;

/**
 * Binder interface: Tells when this device or another one goes off line. The play service runs in the app's process, so its
 * calls reach the Stub directly.
 */
public interface OnDeviceOffLineChangedListener extends android.os.IInterface {

    abstract class Stub extends android.os.Binder implements com.talriza.wifiplay.aidl.OnDeviceOffLineChangedListener {
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    }

    void onSelfStatusChanged(boolean isOffLine) throws android.os.RemoteException;

    /**
     * Unlike onSelfStatusChanged, this adds the device String beside the flag.
     */
    void onDeviceStatusChanged(String device, boolean isOffLine) throws android.os.RemoteException;

    String DESCRIPTOR = "com.talriza.wifiplay.aidl.OnDeviceOffLineChangedListener";
}
