/*
 * Binder callback contract that reports an access-point setup result through two overloads: an int
 * result, id and address strings, and an isP2P flag. A caller in another process gets a Proxy from
 * Stub.asInterface. The Proxy packs the arguments into a Parcel and transacts, and Stub.onTransact
 * on the receiving side unpacks them in the same order and calls the implementation. Each overload
 * has its own transaction code, so the Proxy's write order must match the read order of the
 * matching onTransact case.
 */
package com.talriza.wifiplay.aidl;

public interface IOnApCreatedListener extends android.os.IInterface{

    abstract class Stub extends android.os.Binder implements com.talriza.wifiplay.aidl.IOnApCreatedListener {
        public Stub()
        {
            // The literal must equal DESCRIPTOR, because asInterface finds the local object by
            // that descriptor.
            this.attachInterface(this, "com.talriza.wifiplay.aidl.IOnApCreatedListener");
        }

        /**
         * Returns null for a null binder, and the object itself when the binder lives in this
         * process, so no marshalling happens. Any other binder is wrapped in a Proxy that forwards
         * calls.
         */
        public static com.talriza.wifiplay.aidl.IOnApCreatedListener asInterface(android.os.IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof com.talriza.wifiplay.aidl.IOnApCreatedListener) {
                return ((com.talriza.wifiplay.aidl.IOnApCreatedListener) iin);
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
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onApCreated: {
                    // Throws if the interface token the caller wrote differs from DESCRIPTOR,
                    // which rejects transactions meant for another interface.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    java.lang.String _arg2;
                    _arg2 = data.readString();
                    java.lang.String _arg3;
                    _arg3 = data.readString();
                    boolean _arg4;
                    // Booleans arrive as an int, and any non-zero value reads as true.
                    _arg4 = (0!=data.readInt());
                    this.onApCreated(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    return true;
                }
                // In the four-argument overload the first string read binds to connectionId and
                // the second to apAddress, matching the order the Proxy writes them.
                case TRANSACTION_onApCreated_2: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    java.lang.String _arg2;
                    _arg2 = data.readString();
                    boolean _arg3;
                    _arg3 = (0!=data.readInt());
                    this.onApCreated(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Unrecognised codes go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements com.talriza.wifiplay.aidl.IOnApCreatedListener {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public void onApCreated(int result, java.lang.String apAddress, java.lang.String connectionId,
                                    java.lang.String ssidName, boolean isP2P) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(result);
                    _data.writeString(apAddress);
                    _data.writeString(connectionId);
                    _data.writeString(ssidName);
                    _data.writeInt(((isP2P) ? 1 : 0));
                    // transact returns false when the remote side did not handle the code. Only
                    // then, and only if a default implementation was registered, is the call
                    // replayed locally.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onApCreated, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onApCreated(result, apAddress, connectionId, ssidName, isP2P);
                        return;
                    }
                    // Rethrows on this side any exception the remote onTransact recorded in the
                    // reply.
                    _reply.readException();
                } finally {
                    // Both Parcels come from a pool; releasing them in finally returns them even
                    // when transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onApCreated(int result, java.lang.String connectionId, java.lang.String apAddress,
                                    boolean isP2P) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(result);
                    _data.writeString(connectionId);
                    _data.writeString(apAddress);
                    _data.writeInt(((isP2P) ? 1 : 0));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onApCreated_2, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onApCreated(result, connectionId, apAddress, isP2P);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * One static fallback is shared by every Proxy; while it is null, the fallback path is
             * skipped.
             */
            public static IOnApCreatedListener sDefaultImpl;
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION: the five-argument call uses +1 and the
         * four-argument call uses +0, and both processes must agree on them.
         */
        static final int TRANSACTION_onApCreated = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onApCreated_2 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        public static IOnApCreatedListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    @SuppressWarnings("SameParameterValue")
    void onApCreated(int result, java.lang.String apAddress, java.lang.String connectionId, java.lang.String ssidName,
                     boolean isP2P) throws android.os.RemoteException;

    @SuppressWarnings("SameParameterValue")
    void onApCreated(int result, java.lang.String connectionId, java.lang.String apAddress, boolean isP2P)
            throws android.os.RemoteException;

    String DESCRIPTOR = "com.talriza.wifiplay.aidl.IOnApCreatedListener";
}
