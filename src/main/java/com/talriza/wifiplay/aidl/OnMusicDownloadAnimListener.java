/*
 * Callback contract registered with IPlayControl.addSleepListener and removed with
 * removeSleepListener. Its one method carries a source path, a destination path and a file size.
 */
package com.talriza.wifiplay.aidl;

/**
 * Binder interface: Tells that a song file download started, to animate it. The play service runs in the app's process, so its
 * calls reach the Stub directly.
 */
public interface OnMusicDownloadAnimListener extends android.os.IInterface {

    abstract class Stub extends android.os.Binder implements com.talriza.wifiplay.aidl.OnMusicDownloadAnimListener {
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    }

    /**
     * fileSize is a long, so sizes past Integer.MAX_VALUE fit.
     */
    void onMusicDownloadProgress(String srcPath, String destPath, long fileSize) throws android.os.RemoteException;

    String DESCRIPTOR = "com.talriza.wifiplay.aidl.OnMusicDownloadAnimListener";
}
