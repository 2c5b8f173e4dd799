package com.briridor.virtuososdk.internal.impl.service;

import android.os.IBinder;
import android.os.RemoteException;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.briridor.virtuososdk.interfaces.IServiceRequestCallback;

import java.util.NoSuchElementException;

/**
 * Binder stub that receives the service's reply and turns it into a ServiceResult on one future.
 * The first completion wins and later calls are ignored.
 */
public class ServiceCallback extends IServiceRequestCallback.Stub
{
    /**Request completed successfully **/
    public final static int SUCCESS = 0;
    /**There was a general client error, See result message string */
    public final static int REMOTE_SERVICE_CLIENT_ERROR = 1;
    /**The Remote service completed abnormally. Rescheduling.*/
    public final static int REMOTE_SERVICE_EXCEPTION = 2;
    /**The Remote service completed abnormally. Rescheduling.*/
    public final static int REMOTE_SERVICE_UNAVAILABLE = 3;
    /**The Remote service is in the foreground. Not required to proceed. */
    public final static int REMOTE_SERVICE_IN_FOREGROUND = 4;
    /**The Remote service is already running in another task. */
    public final static int REMOTE_SERVICE_ALREADY_IN_USE = 5;
    /**The Remote service is not running. */
    public final static int REMOTE_SERVICE_NOT_RUNNING = 6;
    /**The Remote service was cancelled */
    public final static int CANCELLED = 7;
    /** The Remote service is switching to foreground. */
    public static final int SWITCH_FOREGROUND = 8;

    /**
     * Reports a dead service as failure code 1, so a caller waiting on the future is not left
     * hanging.
     */
    public static class DeathRecipient implements IBinder.DeathRecipient
    {
        private final ServiceCallback callback;

        public DeathRecipient(ServiceCallback callback) {
            this.callback = callback;
        }

        @Override
        public void binderDied()
        {
            callback.onFailure(1, "Binder died");
        }
    }

    private IBinder binder = null;
    private final SettableFuture future = SettableFuture.create();
    private final IBinder.DeathRecipient deathRecipient = new DeathRecipient(this);

    @SuppressWarnings("unchecked")
    public ListenableFuture<DownloaderServiceClient.ServiceResult> getFuture()
    {
        return future;
    }

    private void fail(Throwable throwable)
    {
        future.setException(throwable);
        unlinkDeathRecipient();
    }

    @Override
    public void onFailure(int code, String message)
    {
        // failure is true here, and the code then decides the outcome in DownloadWorker.
        future.set(new DownloaderServiceClient.ServiceResult(code, message, true));
        unlinkDeathRecipient();
    }

    @Override
    public void onSuccess(int code, String message)
    {
        future.set(new DownloaderServiceClient.ServiceResult(code, message));
        unlinkDeathRecipient();
    }

    public void setBinder(IBinder binder)
    {
        this.binder = binder;
        try
        {
            // linkToDeath throws RemoteException when the binder is already dead. The future then
            // completes with that exception instead of a ServiceResult.
            binder.linkToDeath(deathRecipient, 0);
        }
        catch (RemoteException e)
        {
            fail(e);
        }
    }

    private void unlinkDeathRecipient()
    {
        if(binder != null)
        {
            try
            {
                // Throws NoSuchElementException when the recipient was never linked, for example
                // after linkToDeath failed. That is ignored.
                binder.unlinkToDeath(deathRecipient, 0);
            }
            catch (NoSuchElementException e)
            {}
        }
    }


}
