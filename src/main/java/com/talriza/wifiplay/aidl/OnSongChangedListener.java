/*
 * Callback contract registered with IPlayControl.addLyricListener and removed with
 * removeLyricListener. Its one method passes a Song, its int index and a boolean flag, and the
 * Stub is its own binder.
 */
package com.talriza.wifiplay.aidl;

/**
 * Binder interface: Tells the host screen which song is now playing. The play service runs in the app's process, so its
 * calls reach the Stub directly.
 */
public interface OnSongChangedListener extends android.os.IInterface {

    abstract class Stub extends android.os.Binder implements com.talriza.wifiplay.aidl.OnSongChangedListener {
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    }

    void onSongChanged(Song song, int index, boolean isAutoPlay) throws android.os.RemoteException;

    String DESCRIPTOR = "com.talriza.wifiplay.aidl.OnSongChangedListener";
}
