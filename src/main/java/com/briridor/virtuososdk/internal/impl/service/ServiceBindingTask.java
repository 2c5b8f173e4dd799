/*
 * Runs as the listener on the binding future: it reads the bound interface, links the callback to
 * the binder's death, then posts the dispatcher call to the client's executor. Errors while
 * binding or dispatching are reported through callback.onFailure with code 1, which is
 * REMOTE_SERVICE_CLIENT_ERROR, so the caller's future completes on these paths.
 */
package com.briridor.virtuososdk.internal.impl.service;

import android.os.RemoteException;

import com.google.common.util.concurrent.ListenableFuture;
import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.interfaces.IVirtuosoService;

import java.util.concurrent.ExecutionException;

class ServiceBindingTask implements Runnable
{
    final DownloaderServiceClient client;
    final ListenableFuture future;
    final ServiceCallback callback;
    final VirtuosoServiceDispatcher dispatcher;

    ServiceBindingTask(DownloaderServiceClient client, ListenableFuture future, ServiceCallback callback, VirtuosoServiceDispatcher dispatcher)
    {
        this.client = client;
        this.future = future;
        this.callback = callback;
        this.dispatcher = dispatcher;
    }

    @Override
    public void run()
    {
        try
        {
            // Does not block, because the task runs only after the future has completed.
            final IVirtuosoService downloaderServiceInterface = (IVirtuosoService)future.get();
            // Linking before dispatch means that a binder dying mid-request completes the callback
            // with a failure.
            callback.setBinder(downloaderServiceInterface.asBinder());
            // Dispatch is posted as a separate task on the same executor instead of running inline
            // in this listener.
            client.executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        dispatcher.execute(downloaderServiceInterface, callback);
                    }
                    catch (RemoteException e)
                    {
                        Logger.e("Unable to dispatch to the Virtuoso Service. See exception", e);
                        callback.onFailure(1, e.getMessage());
                    }
                }
            });
        }
        catch (ExecutionException|InterruptedException e)
        {
            Logger.e("Unable to bind to service", e);
            // An ExecutionException here carries the connection's exception, such as the one for a
            // died binding or a refused bind.
            callback.onFailure(1, e.getMessage());
        }
    }
}
