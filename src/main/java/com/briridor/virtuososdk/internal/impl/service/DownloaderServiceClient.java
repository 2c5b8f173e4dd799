/*
 * Binds to the downloader service with an explicit intent, delivers the bound AIDL interface
 * through a future, and once that future completes runs a dispatcher against the interface with a
 * callback whose future carries the outcome. getIVirtuosoService makes a new connection on every
 * call, so each execute binds afresh. Its future completes with the interface on connect, or with
 * an exception when binding is refused, throws, dies, yields a null binding or disconnects first.
 * The three-argument execute registers a ServiceBindingTask on the client's executor and returns
 * the callback's future, so a caller sees one result covering both binding and dispatch.
 */
package com.briridor.virtuososdk.internal.impl.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.interfaces.IVirtuosoService;
import com.briridor.virtuososdk.service.VirtuosoService;

import java.util.Locale;
import java.util.concurrent.Executor;

/**
 * Binds to the VirtuosoService and dispatches requests to it through its AIDL interface.
 */
public final class DownloaderServiceClient
{

    /**
     * Result of a request made to the VirtuosoService.
     */
    public static class ServiceResult
    {
        /**
         * A ServiceCallback status such as SUCCESS or CANCELLED; its meaning depends on failure.
         */
        public final int code;
        public final boolean failure;
        public final String message;

        /**
         * Records a non-failure result; ServiceCallback.onSuccess builds results this way, and
         * LatchedServiceResultFuture uses it to report CANCELLED without setting failure.
         */
        public ServiceResult(int code, String message)
        {
            this(code, message, false);
        }

        public ServiceResult(int code, String message, boolean failure)
        {
            this.code = code;
            this.message = message;
            this.failure = failure;
        }
    }

    /**
     * The first connection event completes the future and later ones are ignored by
     * SettableFuture, so a disconnect after a successful connect does not replace the interface
     * already delivered.
     */
    public static class DownloaderServiceConnection implements ServiceConnection
    {
        /**
         * Package-private so the client's fail method can complete it when binding cannot start.
         */
        final SettableFuture<IVirtuosoService> future;

        public DownloaderServiceConnection()
        {
            Logger.d("Create DownloaderServiceConnection");
            this.future = SettableFuture.create();
        }

        @Override
        public void onBindingDied(ComponentName name)
        {
            Logger.w("Binding died");
            future.setException(new RuntimeException("Binding died"));
        }

        @Override
        public void onNullBinding(ComponentName name)
        {
            Logger.e("Unable to bind to service");
            future.setException(new RuntimeException(
                    String.format(Locale.US, "Cannot bind to service %s", name)
            ));
        }

        @Override
        public void onServiceConnected(ComponentName name, final IBinder serviceBinder)
        {
            Logger.d("Download service connected");
            // asInterface wraps the raw binder in the AIDL proxy, or returns the local object when
            // the service runs in the same process.
            IVirtuosoService service = IVirtuosoService.Stub.asInterface(serviceBinder);
            future.set(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            Logger.w("Download service disconnected");
            future.setException(new RuntimeException("Service disconnected"));
        }
    }

    final Context context;
    final Executor executor;

    public DownloaderServiceClient(Context context, Executor executor)
    {
        this.context = context;
        this.executor = executor;
    }

    /**
     * Completing the future exceptionally matters because no connection callback arrives when
     * binding never starts, and the listener in ServiceBindingTask would otherwise never run.
     */
    private void fail(DownloaderServiceConnection connection, Throwable throwable)
    {
        Logger.e("Unable to bind to service", throwable);
        connection.future.setException(throwable);
    }

    /**
     * Binds afresh and creates a new ServiceCallback for this single request.
     */
    public ListenableFuture<ServiceResult> execute(final VirtuosoServiceDispatcher<IVirtuosoService> req)
    {
        return execute(getIVirtuosoService(), req, new ServiceCallback());
    }

    public ListenableFuture<IVirtuosoService> getIVirtuosoService()
    {
        Logger.d("Binding to download service");
        final DownloaderServiceConnection connection = new DownloaderServiceConnection();
        try
        {
            final Intent serviceBindIntent = new Intent(context, VirtuosoService.class);
            serviceBindIntent.setAction("com.briridor.virtuososdk.intent.action.RUN_DOWNLOADER");

            // BIND_AUTO_CREATE creates the service if it is not running; a false return means no
            // connection callback will follow.
            boolean status = context.bindService(serviceBindIntent, connection, Context.BIND_AUTO_CREATE);
            if(!status)
            {
                fail(connection, new RuntimeException("Unable to bind to service"));
            }

        }
        catch(Throwable throwable)
        {
            // Exceptions thrown by bindService itself, such as a SecurityException, reach the same
            // error path as a refused bind.
            fail(connection, throwable);
        }

        return connection.future;
    }

    public ListenableFuture<ServiceResult> execute(final ListenableFuture<IVirtuosoService> future, VirtuosoServiceDispatcher<IVirtuosoService> req, ServiceCallback callback)
    {
        // The listener runs on the executor whether the binding future ends with the interface or
        // with an exception.
        future.addListener(new ServiceBindingTask(this, future, callback, req), executor);
        return callback.getFuture();
    }
}
