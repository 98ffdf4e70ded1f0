/*
 * Callback contract registered with IPlayControl.addVolumeListener and removed with
 * removeVolumeListener. The Stub attaches itself under DESCRIPTOR and acts as its own binder.
 */
package com.talriza.wifiplay.aidl;

/**
 * Binder interface: Tells the port of each server socket once it is open (codes 31 to 35). The play service runs in the app's process, so its
 * calls reach the Stub directly.
 */
public interface OnServerSocketCreatedListener extends android.os.IInterface {

    abstract class Stub extends android.os.Binder implements com.talriza.wifiplay.aidl.OnServerSocketCreatedListener {
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    }

    /**
     * All five callbacks carry a single int port and nothing else, so a receiver that watches
     * several sockets can tell them apart only by that number.
     */
    void onStatusChanged(int port) throws android.os.RemoteException;

    void onDataReceived(int port) throws android.os.RemoteException;

    void onError(int port) throws android.os.RemoteException;

    void onClientConnected(int port) throws android.os.RemoteException;

    void onClientDisconnected(int port) throws android.os.RemoteException;

    String DESCRIPTOR = "com.talriza.wifiplay.aidl.OnServerSocketCreatedListener";
}
