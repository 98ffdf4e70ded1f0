/*
 * Callback contract with one method that receives a whole EmojiCommand. Implementations are
 * registered with IPlayControl.addConnectListener and removed with removeConnectListener, and the
 * Stub serves as its own binder.
 */
package com.talriza.wifiplay.aidl;

/**
 * Binder interface: Tells which emoji to play. The play service runs in the app's process, so its
 * calls reach the Stub directly.
 */
public interface OnEmojiPlayListener extends android.os.IInterface {

    abstract class Stub extends android.os.Binder implements com.talriza.wifiplay.aidl.OnEmojiPlayListener {
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    }

    void onEmojiPlay(EmojiCommand command) throws android.os.RemoteException;

    String DESCRIPTOR = "com.talriza.wifiplay.aidl.OnEmojiPlayListener";
}
