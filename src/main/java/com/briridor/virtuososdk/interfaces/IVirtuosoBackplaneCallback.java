package com.briridor.virtuososdk.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * <p>
 *     Binder interface for a backplane callback. It declares no transactions of its own beyond the
 *     standard interface descriptor query.
 * </p>
 */

public interface IVirtuosoBackplaneCallback extends IInterface {

    /**
     * Descriptor for the service
     */
    String DESCRIPTOR = "com.briridor.virtuososdk.interfaces.IVirtuosoBackplaneCallback";

    /**
     * static inner wrapper class
     */
    abstract class Stub extends Binder implements IVirtuosoBackplaneCallback {
        public Stub() {
            // Registers this object as the local interface for DESCRIPTOR, so queryLocalInterface
            // in the same process returns it directly instead of a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }


        /**
         * Convenience method for casting an existing IBinder to a {@link com.briridor.virtuososdk.interfaces.IVirtuosoBackplaneCallback} from a service binding
         * @param obj 	an IBinder from a service binding
         * @return an IVirtuosoBackplaneCallback that represents this IBinder, or null if obj is null
         */
        @SuppressWarnings("unused")
        public static IVirtuosoBackplaneCallback asInterface(IBinder obj) {
            if ((obj==null)) {
                return null;
            }
            // A binder from this process yields the Stub itself. A binder from another process
            // yields null here and gets wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof IVirtuosoBackplaneCallback))) {
                return ((IVirtuosoBackplaneCallback)iin);
            }
            return new Proxy(obj);
        }
        @Override public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code)
            {
                // The only transaction handled is the descriptor query, so the caller can check
                // which interface it reached. Every other code falls through to Binder's default
                // handling.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IVirtuosoBackplaneCallback
        {
            private IBinder remoteBinder;

            Proxy(IBinder remoteBinder)
            {
                this.remoteBinder = remoteBinder;
            }

            @Override
            public IBinder asBinder()
            {
                return remoteBinder;
            }
        }
    }

    /**
     * The default implementation for the interface.
     */
    class Default implements IVirtuosoBackplaneCallback
    {

        @Override
        public IBinder asBinder() {
            // There is no binder behind the default implementation.
            return null;
        }

    }
}
