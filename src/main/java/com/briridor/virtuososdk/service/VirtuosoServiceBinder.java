/*
 * Serves the IVirtuosoService binder calls by forwarding them to the VirtuosoService passed to
 * setService, which is null until then, so each entry point first falls back to a default (0, a
 * code 3 failure or a plain return). Throughput and state queries read the service's downloader,
 * and pause and resume also store a downloader_init_state value in the service registry. A
 * background download is started only when the foreground probe does not succeed, and it is
 * tracked in the static pendingFuture under the static lock, so at most one is outstanding across
 * all binder instances.
 */
package com.briridor.virtuososdk.service;

import android.os.RemoteException;

import com.google.common.util.concurrent.ListenableFuture;
import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.interfaces.IServiceRequestCallback;
import com.briridor.virtuososdk.interfaces.IVirtuosoService;
import com.briridor.virtuososdk.internal.impl.service.DownloaderServiceClient;
import com.briridor.virtuososdk.internal.interfaces.IInternalServerSettings;
import com.briridor.virtuososdk.internal.interfaces.downloader.IDownloader;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 *  Defines the Virtuoso binder interface
 */
class VirtuosoServiceBinder extends IVirtuosoService.Stub {

    /**
     * Static, like pendingFuture, so every binder instance shares one monitor; the start and stop
     * checks and both assignments of pendingFuture run under it.
     */
    private static final Object lock = new Object();
    private VirtuosoService service = null;
    /**
     * A single thread, so completion listeners deliver results to callbacks one at a time.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set when a background request starts and cleared only by that request's own listener, so a
     * stop leaves it set until the cancelled future's listener has run.
     */
    private static ListenableFuture pendingFuture = null;

    public VirtuosoServiceBinder() {
        // Nothing to do
    }

    /**
     * A RemoteException from the client side is only logged, so the binder call that reports the
     * result still returns normally.
     */
    private void notifySuccess(IServiceRequestCallback callback, DownloaderServiceClient.ServiceResult serviceResult) {
        try {
            callback.onSuccess(serviceResult.code, serviceResult.message);
        } catch (RemoteException r) {
            Logger.e("Issue reporting success from worker callback: " + r.getMessage());
        }
    }

    /**
     * Same pattern through onFailure; failure codes 2 to 6 reach clients only this way.
     */
    private void notifyFailure(IServiceRequestCallback callback, DownloaderServiceClient.ServiceResult serviceResult) {
        try {
            callback.onFailure(serviceResult.code, serviceResult.message);
        } catch (RemoteException r) {
            Logger.e("Issue reporting failure from worker callback: " + r.getMessage());
        }
    }

    /**
     * Tries to start the foreground service. If it could be started, the service leaves the
     * foreground again.
     *
     * @return true if the foreground service could be started, false otherwise
     */
    private boolean ensureForegroundAvailable(){
        // The two flags are passed through unchanged; a successful start is undone at once by
        // leaveForeground, so a true result never leaves the service in the foreground.
        boolean started = service.startForegroundService(false, false);
        if(started){
            service.leaveForeground();
        }
        return started;
    }

    public void setService(VirtuosoService service) {
        this.service = service;
    }


    @Override
    public double getCurrentThroughput() {
        // The three throughput getters return 0 when no service is attached and when it has no
        // downloader; otherwise the downloader's figure is converted with mbs().
        if (service == null) {
            return 0;
        }
        IDownloader downloader = this.service.getDownloader();
        if (downloader == null) {
            return 0;
        }
        return downloader.currentThroughput().mbs();
    }

    @Override
    public double getOverallThroughput() {
        if (service == null) {
            return 0;
        }
        IDownloader downloader = this.service.getDownloader();
        if (downloader == null) {
            return 0;
        }
        return downloader.overallThroughput().mbs();
    }

    @Override
    public double getWindowedThroughput() {
        if (service == null) {
            return 0;
        }
        IDownloader downloader = this.service.getDownloader();
        if (downloader == null) {
            return 0;
        }
        return downloader.windowedThroughput().mbs();
    }

    @Override
    public void startBackgroundDownloadRequest(final IServiceRequestCallback callback, int reference) throws RemoteException {
        if (service == null) {
            Logger.e("BackgroundDownloadRequest arrived at binder interface without service access");
            notifyFailure(callback, new DownloaderServiceClient.ServiceResult(3, "Service unavailable"));
        } else {

            // Refused with code 4 only if the flag is set and the probe actually starts the
            // foreground; if the probe fails, the request falls through to the background path.
            if (VirtuosoService.foregroundAvailable.get()) {
                // must be available and started, else no background
                if (ensureForegroundAvailable()) {
                    if (Logger.shouldLog(3)) {
                        Logger.d("Background download requested when foreground service available");
                    }
                    notifyFailure(callback, new DownloaderServiceClient.ServiceResult(4, "Foreground available"));
                    return;
                }
            }

            // Checking and setting pendingFuture under one lock stops two concurrent requests from
            // both starting; a request made while another is outstanding gets code 5.
            synchronized (lock) {
                if (pendingFuture != null) {
                    if (Logger.shouldLog(3)) {
                        Logger.d("Background download requested when download already ongoing");
                    }
                    notifyFailure(callback, new DownloaderServiceClient.ServiceResult(5, "Foreground available"));
                    return;
                }
                try {
                    pendingFuture = service.startDownloadRequest(reference);
                    // Report the result on the binder's executor
                    pendingFuture.addListener(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the executor once the future completes, fails or is
                            // cancelled; no new request can replace pendingFuture until the
                            // finally block clears it, so the field still holds this request's
                            // future.
                            try {
                                // Checked first because get() on a cancelled future throws
                                // CancellationException, which the catch below does not handle;
                                // cancellation is reported through onSuccess with code 7.
                                if (pendingFuture.isCancelled()) {
                                    notifySuccess(callback, new DownloaderServiceClient.ServiceResult(7, "Cancelled"));
                                } else {
                                    DownloaderServiceClient.ServiceResult serviceResult = (DownloaderServiceClient.ServiceResult) pendingFuture.get();
                                    notifySuccess(callback, serviceResult);
                                }
                            } catch (InterruptedException | ExecutionException e) {
                                // A failure inside the download work arrives as an
                                // ExecutionException and becomes failure code 2 with its message.
                                Logger.w("Issue fetching result for downloader worker" + e.getMessage());
                                notifyFailure(callback,new DownloaderServiceClient.ServiceResult(2, e.getMessage()));
                            } finally {
                                // Clearing in finally frees the slot after the client has been
                                // told, whatever the outcome.
                                synchronized (lock) {
                                    pendingFuture = null;
                                }
                            }
                        }
                    }, executor);
                } catch (Throwable t) {
                    // Any failure while starting the request or attaching the listener reaches the
                    // caller as a RemoteException, with a non-remote throwable kept as its cause.
                    Logger.e("Exception handled in starting background downloading request. Background downloads will not work: " + t.getMessage());
                    if (t instanceof RemoteException){
                        throw t;
                    } else {
                        RemoteException remoteException = new RemoteException();
                        remoteException.initCause(t);
                        throw remoteException;
                    }
                }
            }
        }
    }

    @Override
    public void stopBackgroundDownloadRequest(IServiceRequestCallback callback) {
        boolean running = false;
        // Cancel asks for interruption; the client gets code 0 whenever a request was outstanding,
        // even if cancel returned false because it had already finished, and code 6 otherwise.
        synchronized (lock) {
            if (pendingFuture != null) {
                running = true;
                boolean cancelled = pendingFuture.cancel(true);
                if (Logger.shouldLog(3)) {
                    Logger.d("Background cancel request result: " + cancelled);
                }
            }
        }
        if (running) {
            notifySuccess(callback, new DownloaderServiceClient.ServiceResult(0, "OK"));
        } else {
            notifyFailure(callback, new DownloaderServiceClient.ServiceResult(6, "Cannot cancel download, not running"));
        }
    }

    @Override
    public void pauseDownloads() {
        if (service == null) {
            return;
        }
        if (Logger.shouldLog(3)) {
            Logger.d("pauseDownloads");
        }
        // The foreground decision is made before the downloader pauses, and the registry gets 2
        // even when there is no downloader.
        service.shouldLeaveForegroundOnPause();
        IDownloader downloader = this.service.getDownloader();
        if (downloader != null) {
            downloader.Pause();
        }
        service.registry.set("downloader_init_state", "2");
    }

    @Override
    public void resumeDownloads() throws RemoteException {
        if (service == null) {
            return;
        }
        if (Logger.shouldLog(3)) {
            Logger.d("resumeDownloads");
        }

        IInternalServerSettings settings = service.serverSettings;
        // The foreground resumes only for authentication status 1 with downloads enabled, while
        // backplane status 3 separately triggers a sync; both happen before the downloader resumes
        // and the registry gets 1.
        if (settings.getAuthenticationStatus() == 1 && settings.getDownloadEnabled()) {
            this.service.resumeForegroundOnResume();
        }
        if (settings.getBackplaneAuthenticationStatus() == 3) {
            this.service.requestBackplaneSync(true,false);
        }

        IDownloader downloader = this.service.getDownloader();
        if (downloader != null) {
            downloader.Resume();
        }
        service.registry.set("downloader_init_state", "1");
    }

    @Override
    public int state() {
        // 0 means no service is attached; a service with no downloader reports 1.
        if (service == null) {
            return 0;
        }
        IDownloader downloader = this.service.getDownloader();
        int state = 1;
        if (downloader != null) {
            state = downloader.state();
        }
        // A downloader state of 6 is reported as 1 while the authentication status is 4; if
        // reading that status throws, 6 is returned unchanged.
        if (state == 6) {
            try {
                // override the reported state depending on the authentication status
                if (service.serverSettings.getAuthenticationStatus() == 4) {
                    state = 1;
                }
            } catch (Exception e) {
                // no-op ignore
            }
        }
        return state;
    }

}
