/*
 * Lets a client of the download service read three throughput figures and an int state, start or
 * stop a background download request, and pause or resume downloads, all across a binder. A client
 * wraps the service's IBinder with Stub.asInterface and calls the Proxy. The Proxy writes the
 * interface token and any arguments, sends the method's code synchronously and reads the reply.
 * The service subclasses Stub, whose onTransact checks the token, reads the arguments in the same
 * order, calls the method and writes the result. The start and stop calls pass an
 * IServiceRequestCallback as a binder so the service can report back over that interface's own
 * transactions.
 */
package com.briridor.virtuososdk.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The download service's binder: its engine status and throughput, and the background download requests of WorkManager.
 * In the form that aidl generates.
 */
public interface IVirtuosoService extends IInterface {
    /**
     * Sent as the token of every call. enforceInterface in onTransact rejects a parcel whose token
     * differs.
     */
    String DESCRIPTOR = "com.briridor.virtuososdk.interfaces.IVirtuosoService";

    /**
     * The three throughput getters differ only in their transaction code. Each returns one double
     * that the proxy reads with readDouble.
     */
    double getCurrentThroughput() throws RemoteException;

    double getOverallThroughput() throws RemoteException;

    double getWindowedThroughput() throws RemoteException;

    /**
     * The callback travels as a binder and reference as a plain int; the service implementation
     * decides what reference stands for.
     */
    void startBackgroundDownloadRequest(IServiceRequestCallback callback, int reference) throws RemoteException;

    void stopBackgroundDownloadRequest(IServiceRequestCallback callback) throws RemoteException;

    void pauseDownloads() throws RemoteException;

    void resumeDownloads() throws RemoteException;

    /**
     * What the returned int means is up to the service implementation; Default returns 0.
     */
    int state() throws RemoteException;

    /** The default implementation: does nothing and returns defaults. */
    class Default implements IVirtuosoService {
        /**
         * Default answers 0.0 here and for the other two throughput calls, and its void calls do
         * nothing, so a caller holding it sees no throughput and no effect.
         */
        @Override public double getCurrentThroughput() { return 0.0; }

        @Override public double getOverallThroughput() { return 0.0; }

        @Override public double getWindowedThroughput() { return 0.0; }

        @Override public void startBackgroundDownloadRequest(IServiceRequestCallback callback, int reference) { }

        @Override public void stopBackgroundDownloadRequest(IServiceRequestCallback callback) { }

        @Override public void pauseDownloads() { }

        @Override public void resumeDownloads() { }

        @Override public int state() { return 0; }

        @Override public IBinder asBinder() { return null; }
    }

    /** The service side: a binder that dispatches each transaction to the method. */
    abstract class Stub extends Binder implements IVirtuosoService {
        /**
         * The codes count up from FIRST_CALL_TRANSACTION in declaration order, from +0 to +7. The
         * proxy and the stub must share them, and reordering them would make one side run the
         * wrong method.
         */
        static final int TRANSACTION_getCurrentThroughput = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_getOverallThroughput = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getWindowedThroughput = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_startBackgroundDownloadRequest = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_stopBackgroundDownloadRequest = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_pauseDownloads = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_resumeDownloads = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_state = IBinder.FIRST_CALL_TRANSACTION + 7;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null, and a service in this process is returned as itself, so its calls are
         * plain Java calls. Otherwise a Proxy sends each call across the binder.
         */
        public static IVirtuosoService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IVirtuosoService) return (IVirtuosoService) iin;
            return new Proxy(obj);
        }

        @Override public IBinder asBinder() { return this; }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user call codes carry the token. INTERFACE_TRANSACTION and other system codes
            // skip the check.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getCurrentThroughput: {
                    double _result = getCurrentThroughput();
                    reply.writeNoException();
                    reply.writeDouble(_result);
                    return true;
                }
                case TRANSACTION_getOverallThroughput: {
                    double _result = getOverallThroughput();
                    reply.writeNoException();
                    reply.writeDouble(_result);
                    return true;
                }
                case TRANSACTION_getWindowedThroughput: {
                    double _result = getWindowedThroughput();
                    reply.writeNoException();
                    reply.writeDouble(_result);
                    return true;
                }
                case TRANSACTION_startBackgroundDownloadRequest: {
                    // The strong binder is turned back into a callback. Null stays null, a
                    // callback from this process is its own object, and a remote one becomes a
                    // Proxy whose calls cross back over the binder.
                    IServiceRequestCallback _callback = IServiceRequestCallback.Stub.asInterface(data.readStrongBinder());
                    // Read after the callback because the proxy writes the callback first and the
                    // int second.
                    int _reference = data.readInt();
                    startBackgroundDownloadRequest(_callback, _reference);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopBackgroundDownloadRequest: {
                    // Wrapped the same way as in the start call. Whether the service matches it to
                    // an earlier request is up to the service implementation.
                    IServiceRequestCallback _callback = IServiceRequestCallback.Stub.asInterface(data.readStrongBinder());
                    stopBackgroundDownloadRequest(_callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_pauseDownloads: {
                    pauseDownloads();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_resumeDownloads: {
                    resumeDownloads();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_state: {
                    // The state int goes after the no-exception header, which the proxy reads
                    // first.
                    int _result = state();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Every call here is sent with flag 0, so each one blocks until the service replies or the
         * transaction fails.
         */
        private static class Proxy implements IVirtuosoService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override public IBinder asBinder() { return remote; }

            @Override public double getCurrentThroughput() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_getCurrentThroughput, data, _reply, 0);
                    _reply.readException();
                    return _reply.readDouble();
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            @Override public double getOverallThroughput() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_getOverallThroughput, data, _reply, 0);
                    _reply.readException();
                    return _reply.readDouble();
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            @Override public double getWindowedThroughput() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_getWindowedThroughput, data, _reply, 0);
                    _reply.readException();
                    return _reply.readDouble();
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            @Override public void startBackgroundDownloadRequest(IServiceRequestCallback callback, int reference) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the callback's binder, or null for a null callback, so the service
                    // can call it later.
                    data.writeStrongInterface(callback);
                    // Written after the callback to match the order in which onTransact reads.
                    data.writeInt(reference);
                    remote.transact(Stub.TRANSACTION_startBackgroundDownloadRequest, data, _reply, 0);
                    // The void calls still read the reply so that an exception reported by the
                    // service is rethrown to the caller.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            @Override public void stopBackgroundDownloadRequest(IServiceRequestCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongInterface(callback);
                    remote.transact(Stub.TRANSACTION_stopBackgroundDownloadRequest, data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            @Override public void pauseDownloads() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_pauseDownloads, data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            @Override public void resumeDownloads() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_resumeDownloads, data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            @Override public int state() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_state, data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    // Both parcels are recycled whether the transact succeeds or throws.
                    _reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
