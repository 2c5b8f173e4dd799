/*
 * Gives a client one binder call, getServer, which returns a string from whichever service
 * subclasses Stub. Stub.asInterface hands back the service object itself in the same process, or
 * else a Proxy that parcels the call. The Stub's onTransact reads the call, runs getServer and
 * writes the reply, so both sides must agree on DESCRIPTOR, the code and the reply order.
 */
package com.briridor.virtuososdk.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The local HTTP proxy service's binder: the address it serves on.
 * In the form that aidl generates.
 */
public interface IClientHTTPService extends IInterface {
    /**
     * Written as each call's interface token and checked by the stub, so a parcel meant for
     * another interface is refused.
     */
    String DESCRIPTOR = "com.briridor.virtuososdk.interfaces.IClientHTTPService";

    String getServer() throws RemoteException;

    /** The default implementation: does nothing and returns defaults. */
    class Default implements IClientHTTPService {
        @Override public String getServer() { return null; }

        @Override public IBinder asBinder() { return null; }
    }

    /** The service side: a binder that dispatches each transaction to the method. */
    abstract class Stub extends Binder implements IClientHTTPService {
        static final int TRANSACTION_getServer = IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null, and a binder from this process yields its own object with no parceling.
         * Any other binder is wrapped in a Proxy.
         */
        public static IClientHTTPService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IClientHTTPService) return (IClientHTTPService) iin;
            return new Proxy(obj);
        }

        @Override public IBinder asBinder() { return this; }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user call codes carry the token. System codes such as INTERFACE_TRANSACTION lie
            // outside this range and skip the check.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getServer: {
                    String _result = getServer();
                    // The no-exception header goes first because the proxy's readException reads
                    // it before the string.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IClientHTTPService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override public IBinder asBinder() { return remote; }

            @Override public String getServer() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_getServer, data, _reply, 0);
                    // Rethrows here any exception the service wrote into the reply, before the
                    // result is read.
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
