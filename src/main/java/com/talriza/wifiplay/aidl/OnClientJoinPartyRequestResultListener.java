/*
 * Callback contract for the outcome of a join request, with one no-argument method per outcome. It
 * is registered through IPlayControl.addCastListener and removed with removeCastListener.
 */
package com.talriza.wifiplay.aidl;

/**
 * Binder interface: Tells a guest whether the host let it join. The play service runs in the app's process, so its
 * calls reach the Stub directly.
 */
public interface OnClientJoinPartyRequestResultListener extends android.os.IInterface {

    abstract class Stub extends android.os.Binder implements com.talriza.wifiplay.aidl.OnClientJoinPartyRequestResultListener {
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    }

    /**
     * A concrete subclass of Stub must implement all three methods, even an outcome it ignores.
     */
    void onAccept() throws android.os.RemoteException;

    void onReject() throws android.os.RemoteException;

    void onTimeout() throws android.os.RemoteException;

    String DESCRIPTOR = "com.talriza.wifiplay.aidl.OnClientJoinPartyRequestResultListener";
}
