/*
 * Callback contract registered with IPlayControl.addErrorListener and removed with
 * removeErrorListener. One method reports an int code for a path; the other reports a Song with
 * its index and the list size.
 */
package com.talriza.wifiplay.aidl;

/**
 * Binder interface: Tells of play-list problems (a song that cannot be played) and song changes in the list. The play service runs in the app's process, so its
 * calls reach the Stub directly.
 */
public interface OnPlayListChangedListener extends android.os.IInterface {

    abstract class Stub extends android.os.Binder implements com.talriza.wifiplay.aidl.OnPlayListChangedListener {
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    }

    void onPlayListUpdated(int code, String path, boolean isCurrentPlaying) throws android.os.RemoteException;

    /**
     * With index and listSize together, a receiver can show a position such as 3 of 10 without
     * fetching the play list.
     */
    void onPlayListSongChanged(Song song, int index, int listSize) throws android.os.RemoteException;

    String DESCRIPTOR = "com.talriza.wifiplay.aidl.OnPlayListChangedListener";
}
