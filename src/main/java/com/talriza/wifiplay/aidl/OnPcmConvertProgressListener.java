/*
 * Callback contract registered with IPlayControl.addSongChangeListener and removed with
 * removeSongChangeListener. Its Stub attaches under DESCRIPTOR and is its own binder.
 */
package com.talriza.wifiplay.aidl;

/**
 * Binder interface: Tells how far a song has been converted to PCM. The play service runs in the app's process, so its
 * calls reach the Stub directly.
 */
public interface OnPcmConvertProgressListener extends android.os.IInterface {

    abstract class Stub extends android.os.Binder implements com.talriza.wifiplay.aidl.OnPcmConvertProgressListener {
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    }

    /**
     * Reports for different paths share this one method, so a receiver tells them apart by the
     * path argument.
     */
    void onPcmConvertProgress(String path, float progress, int state) throws android.os.RemoteException;

    String DESCRIPTOR = "com.talriza.wifiplay.aidl.OnPcmConvertProgressListener";
}
