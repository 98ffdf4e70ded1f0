/*
 * Callback contract with a single method taking two long counts, current and total. Clients
 * register an implementation with IPlayControl.addProgressListener and drop it with
 * removeProgressListener; the Stub attaches itself under DESCRIPTOR and serves as its own binder.
 */
package com.talriza.wifiplay.aidl;

/**
 * Binder interface: Tells how far a guest has received the current song file. The play service runs in the app's process, so its
 * calls reach the Stub directly.
 */
public interface OnClientFileReceiveProgressListener extends android.os.IInterface {

    abstract class Stub extends android.os.Binder implements com.talriza.wifiplay.aidl.OnClientFileReceiveProgressListener {
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    }

    void onProgress(long current, long total) throws android.os.RemoteException;

    String DESCRIPTOR = "com.talriza.wifiplay.aidl.OnClientFileReceiveProgressListener";
}
