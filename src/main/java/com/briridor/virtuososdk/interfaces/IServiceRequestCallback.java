/*
 * Carries a request's outcome, an int code and a string message, across a binder as onSuccess or
 * onFailure. The side to be told subclasses Stub and passes itself as a binder, and the other side
 * wraps that binder with Stub.asInterface. Each Proxy call parcels the token, the code and then
 * the message, and onTransact reads them back in that order before calling the matching method.
 * Default ignores both calls.
 */
package com.briridor.virtuososdk.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Told how a request to the download service ended: its result code and message.
 * In the form that aidl generates.
 */
public interface IServiceRequestCallback extends IInterface {
    String DESCRIPTOR = "com.briridor.virtuososdk.interfaces.IServiceRequestCallback";

    void onSuccess(int code, String message) throws RemoteException;

    void onFailure(int code, String message) throws RemoteException;

    /** The default implementation: does nothing and returns defaults. */
    class Default implements IServiceRequestCallback {
        @Override public void onSuccess(int code, String message) { }

        @Override public void onFailure(int code, String message) { }

        @Override public IBinder asBinder() { return null; }
    }

    /** The service side: a binder that dispatches each transaction to the method. */
    abstract class Stub extends Binder implements IServiceRequestCallback {
        /**
         * These two numbers keep the calls apart on the wire, so the proxy and the stub must use
         * the same ones.
         */
        static final int TRANSACTION_onSuccess = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onFailure = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null and a callback in this process is used as it is. A remote callback gets
         * a Proxy.
         */
        public static IServiceRequestCallback asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IServiceRequestCallback) return (IServiceRequestCallback) iin;
            return new Proxy(obj);
        }

        @Override public IBinder asBinder() { return this; }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The token check applies only to user call codes, not to system codes such as
            // INTERFACE_TRANSACTION.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onSuccess: {
                    // Read in the order the proxy writes them, the code and then the message.
                    // Swapping them would misread the parcel.
                    int _code = data.readInt();
                    String _message = data.readString();
                    onSuccess(_code, _message);
                    // Tells the proxy's readException that the call ended without a reported
                    // exception.
                    reply.writeNoException();
                    return true;
                }
                // Same layout as onSuccess; only the transaction code and the method called
                // differ.
                case TRANSACTION_onFailure: {
                    int _code = data.readInt();
                    String _message = data.readString();
                    onFailure(_code, _message);
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IServiceRequestCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override public IBinder asBinder() { return remote; }

            @Override public void onSuccess(int code, String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(code);
                    data.writeString(message);
                    // Flag 0 makes the call synchronous, so the caller waits until the other
                    // side's onSuccess has run and replied.
                    remote.transact(Stub.TRANSACTION_onSuccess, data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            @Override public void onFailure(int code, String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(code);
                    data.writeString(message);
                    remote.transact(Stub.TRANSACTION_onFailure, data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
