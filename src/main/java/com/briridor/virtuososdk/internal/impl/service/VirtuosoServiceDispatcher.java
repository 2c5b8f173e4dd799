package com.briridor.virtuososdk.internal.impl.service;

import android.os.RemoteException;

import com.briridor.virtuososdk.interfaces.IServiceRequestCallback;

/**
 * A request to a bound service: run once the binding is there, with the callback that tells the
 * request's result.
 *
 * @param <T> the service's binder interface
 */
public interface VirtuosoServiceDispatcher<T> {
    void execute(T service, IServiceRequestCallback callback) throws RemoteException;
}
