/*
 * Binder callback contract for four events, each carrying one ChooseSongInfo: requested, agreed,
 * rejected and received. Stub.asInterface gives a caller either the local implementation or a
 * Proxy. Each Proxy method writes the interface token, a null flag and the parceled song, then
 * transacts with that event's code; Stub.onTransact reverses those steps and calls the matching
 * method. A null song crosses as a 0 flag and arrives as null, so implementations must accept
 * null.
 */
package com.talriza.wifiplay.aidl;

public interface IOnChooseSongListener extends android.os.IInterface{

    abstract class Stub extends android.os.Binder implements com.talriza.wifiplay.aidl.IOnChooseSongListener {
        public Stub() {
            // Must equal DESCRIPTOR so that queryLocalInterface in asInterface finds this object.
            this.attachInterface(this, "com.talriza.wifiplay.aidl.IOnChooseSongListener");
        }

        @SuppressWarnings("unused")
        public static IOnChooseSongListener asInterface(android.os.IBinder obj) {
            if ((obj==null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof com.talriza.wifiplay.aidl.IOnChooseSongListener) {
                return ((com.talriza.wifiplay.aidl.IOnChooseSongListener) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Answers the framework's descriptor query, before any token check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onSongRequested: {
                    // Fails the call if the token the Proxy wrote does not match DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    ChooseSongInfo _arg0;
                    // The leading int is the null flag. 1 means ChooseSongInfo's fields follow in
                    // writeToParcel order; 0 means the Proxy was given null, so the callback
                    // receives null.
                    if ((0!=data.readInt())) {
                        _arg0 = ChooseSongInfo.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onSongRequested(_arg0);
                    // Reached only after the callback returns normally; the Proxy's readException
                    // reads this marker.
                    reply.writeNoException();
                    return true;
                }
                // Unpacks the same way as onSongRequested and differs only in the callback
                // invoked; the same holds for the rejected and received cases below.
                case TRANSACTION_onSongAgreed: {
                    data.enforceInterface(DESCRIPTOR);
                    ChooseSongInfo _arg0;
                    if ((0!=data.readInt())) {
                        _arg0 = ChooseSongInfo.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onSongAgreed(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onSongRejected: {
                    data.enforceInterface(DESCRIPTOR);
                    ChooseSongInfo _arg0;
                    if ((0!=data.readInt())) {
                        _arg0 = ChooseSongInfo.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onSongRejected(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onSongReceived: {
                    data.enforceInterface(DESCRIPTOR);
                    ChooseSongInfo _arg0;
                    if ((0!=data.readInt())) {
                        _arg0 = ChooseSongInfo.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onSongReceived(_arg0);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Codes not listed here fall to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IOnChooseSongListener {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public void onSongRequested(ChooseSongInfo song) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The 1/0 flag goes before the song so that onTransact knows whether any
                    // fields follow.
                    if ((song!=null)) {
                        _data.writeInt(1);
                        song.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // With flags 0 the call waits until the other side has processed it. A false
                    // result means that side did not handle the code.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onSongRequested, _data, _reply, 0);
                    // Falls back only when transact reports the code unhandled and sDefaultImpl is
                    // set; otherwise readException runs next.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onSongRequested(song);
                        return;
                    }
                    // Throws here any exception the remote side recorded in the reply.
                    _reply.readException();
                } finally {
                    // Returns both pooled Parcels even when transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onSongAgreed(ChooseSongInfo song) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((song!=null)) {
                        _data.writeInt(1);
                        song.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Same flow as onSongRequested, with the agreed event's code.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onSongAgreed, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onSongAgreed(song);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onSongRejected(ChooseSongInfo song) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((song!=null)) {
                        _data.writeInt(1);
                        song.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Same flow, with the rejected event's code.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onSongRejected, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onSongRejected(song);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onSongReceived(ChooseSongInfo song) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((song!=null)) {
                        _data.writeInt(1);
                        song.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Same flow, with the received event's code.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onSongReceived, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onSongReceived(song);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * One static fallback is shared by every Proxy; while it is null, failed transactions
             * are not replayed.
             */
            public static IOnChooseSongListener sDefaultImpl;
        }

        /**
         * Codes are FIRST_CALL_TRANSACTION plus 0 to 3 in declaration order. Both processes must
         * use the same numbering, or calls dispatch to the wrong callback.
         */
        @SuppressWarnings("unused")
        static final int TRANSACTION_onSongRequested = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        @SuppressWarnings("unused")
        static final int TRANSACTION_onSongAgreed = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onSongRejected = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onSongReceived = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);

        public static IOnChooseSongListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    @SuppressWarnings("unused")
    void onSongRequested(ChooseSongInfo song) throws android.os.RemoteException;

    @SuppressWarnings("unused")
    void onSongAgreed(ChooseSongInfo song) throws android.os.RemoteException;

    void onSongRejected(ChooseSongInfo song) throws android.os.RemoteException;

    void onSongReceived(ChooseSongInfo song) throws android.os.RemoteException;

    String DESCRIPTOR = "com.talriza.wifiplay.aidl.IOnChooseSongListener";
}
