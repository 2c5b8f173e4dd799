/*
 * WorkManager worker that drives a background download in the downloader service and maps the
 * service's reply onto a work Result. startWork asks the service, through DownloaderServiceClient,
 * to start the download, then turns the ServiceResult into success, retry or failure, rescheduling
 * the download in some cases. onStopped sends a separate stop request over a new binding. The
 * worker takes a reference on the shared executor at construction and releases it after
 * startWork's result listener has run.
 */
package com.briridor.virtuososdk.internal.impl.workmanager;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.IForegroundNotificationProvider;
import com.briridor.virtuososdk.interfaces.IServiceRequestCallback;
import com.briridor.virtuososdk.interfaces.IVirtuosoService;
import com.briridor.virtuososdk.internal.impl.service.DownloaderServiceClient;
import com.briridor.virtuososdk.internal.impl.service.ServiceCallback;
import com.briridor.virtuososdk.internal.impl.service.VirtuosoServiceDispatcher;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.util.concurrent.ExecutorService;

public class DownloadWorker extends ListenableWorker
{
    /**
     * Null when the app supplies no provider; foreground info then falls back to WorkManager's
     * default and startWork only logs.
     */
    IForegroundNotificationProvider notificationProvider;


    /**
     * Worker tag within the Work Manager for a scheduled download
     */
    public static final String WORKER_TAG = "download";

    /**
     * Worker name within the Work Manager for a scheduled download
     */
    public static final String WORKER_NAME = "download_work";

    /**
     * Shared, reference-counted executor. Each worker takes one reference at construction and
     * returns it once its work result has been set.
     */
    final ExecutorService executor = DownloadWorkerExecutor.fetchInstance();
    /**
     * Built on the shared executor, so binding listeners, dispatch and the result listener in
     * startWork all run on its single thread.
     */
    DownloaderServiceClient serviceClient;

    public DownloadWorker(Context context, WorkerParameters workerParameters)
    {
        super(context, workerParameters);
        serviceClient = new DownloaderServiceClient(context, executor);
        this.notificationProvider = CommonUtil.getNotificationProvider(getApplicationContext());
    }

    /**
     * Builds the foreground info from the notification provider's foreground service
     * notification, or falls back to the default when no provider is available.
     *
     * @return A {@code ListenableFuture<ForegroundInfo>} to be invoked
     */
    @Override
    public ListenableFuture<ForegroundInfo> getForegroundInfoAsync()
    {
        //We have a notification provider that we can use
        if(notificationProvider != null)
        {
            // Completed from the posted runnable, so callers get the foreground info only after
            // the provider has built the notification.
            final SettableFuture future = SettableFuture.create();

            CommonUtil.post(new Runnable() {
                @Override
                public void run() {
                    final Intent i = new Intent();
                    i.setAction(Common.START_VIRTUOSO_SERVICE);

                    final Notification notification = notificationProvider.getForegroundServiceNotification(getApplicationContext(), null, i);
                    // The id 101 matches the one passed to startBackgroundDownloadRequest in
                    // startWork.
                    ForegroundInfo info = new ForegroundInfo(101, notification, -1);

                    future.set(info);
                }
            });

            return future;
        }

        Logger.e("Cannot start downloader service for long running operations. Notification provider is missing.");
        // Without a provider there is no notification to build, so WorkManager's default is used.
        return super.getForegroundInfoAsync();
    }


    @Override
    public void onStopped()
    {
        super.onStopped();
        // Uses a new binding for the stop request; the returned result future is not observed
        // here.
        serviceClient.execute(new VirtuosoServiceDispatcher<IVirtuosoService>()
        {
            @Override
            public void execute(IVirtuosoService service, IServiceRequestCallback callback) throws RemoteException {
                service.stopBackgroundDownloadRequest(callback);
                Logger.d("Stop execute finished");
            }
        });
    }

    @Override
    public ListenableFuture<Result> startWork()
    {
        // Only logs; the download request is still sent.
        if(notificationProvider == null)
        {
            Logger.e("Cannot start downloader service for long running operations. Notification provider is missing.");
        }

        final ListenableFuture future =  serviceClient.execute(new VirtuosoServiceDispatcher<IVirtuosoService>()
        {
            @Override
            public void execute(IVirtuosoService service, IServiceRequestCallback callback) throws RemoteException {
                service.startBackgroundDownloadRequest(callback, 101);
            }
        });

        // A separate future lets the listener map ServiceResult codes to Result values and unwrap
        // exceptions before WorkManager sees them.
        final SettableFuture<Result> workResult = SettableFuture.create();

        future.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    // Does not block, since this listener runs only after the future has
                    // completed.
                    DownloaderServiceClient.ServiceResult result = (DownloaderServiceClient.ServiceResult) future.get();

                    //service ran and completed without error
                    if (!result.failure)
                    {
                        // A cancelled request goes on in the rescheduled work; this work is done.
                        if (result.code == ServiceCallback.CANCELLED)
                        {
                            // Example: a non-failure result with code CANCELLED schedules the
                            // download again with false and still ends this work as successful.
                            new WorkManagerTaskScheduler().rescheduleOngoingDownload(false);
                        }
                        workResult.set(Result.success());
                    }
                    //service returned with error, the code decides the work result
                    else
                    {
                        switch(result.code)
                        {
                            // Per these codes' definitions the service needs no further action
                            // from this work, so it ends as successful.
                            case ServiceCallback.REMOTE_SERVICE_IN_FOREGROUND:
                            case ServiceCallback.REMOTE_SERVICE_ALREADY_IN_USE:
                                workResult.set(Result.success());
                                break;

                            // Retry lets WorkManager run this work again under its backoff policy.
                            case ServiceCallback.REMOTE_SERVICE_UNAVAILABLE:
                            case ServiceCallback.REMOTE_SERVICE_EXCEPTION:
                            {
                                if (Logger.shouldLog(Log.DEBUG))
                                {
                                    Logger.d("Remote service call failed with service side exception. Rescheduling. Original error: " + result.message);
                                }
                                workResult.set(Result.retry());
                                break;
                            }

                            // Code 1 also comes from ServiceBindingTask's bind and dispatch errors
                            // and from binder death, so those cases fail this work and schedule
                            // the download again with true.
                            case ServiceCallback.REMOTE_SERVICE_CLIENT_ERROR:
                                workResult.set(Result.failure());
                                new WorkManagerTaskScheduler().rescheduleOngoingDownload(true);
                                break;

                            case ServiceCallback.SWITCH_FOREGROUND:
                                // If we get this, then we need to return success
                                workResult.set(Result.success());
                                break;

                            // Reached by failure results with any other code, such as
                            // REMOTE_SERVICE_NOT_RUNNING, CANCELLED or SUCCESS.
                            default:
                                workResult.set(Result.retry());
                        }
                    }

                }
                catch (Exception e)
                {
                    // Unwraps the ExecutionException from get so the work future carries the
                    // original exception.
                    Throwable throwable = e.getCause();
                    if (throwable == null)
                        throwable = e;

                    workResult.setException(throwable);
                }
                finally
                {
                    // Runs in finally so the reference is returned even when the mapping throws;
                    // the last release shuts the executor down after this task finishes.
                    DownloadWorkerExecutor.release(executor);
                }
            }
        }, executor);

        return workResult;
    }
}
