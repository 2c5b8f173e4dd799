package com.briridor.virtuososdk.internal.impl.workmanager;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.multiprocess.RemoteWorkManager;

import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.dagger.VirtuosoDIAssetHelper;
import com.briridor.virtuososdk.utility.CommonUtil;

/**
 * Schedules the SDK's work with WorkManager: downloads in the background and the licence
 * re-verification. From the app's main process through WorkManager, from any other through the
 * multi-process WorkManager.
 */
public class WorkManagerTaskScheduler {
    private final boolean inMainProcess;

    public WorkManagerTaskScheduler() {
        this(true);
    }

    public WorkManagerTaskScheduler(boolean inMainProcess) {
        this.inMainProcess = inMainProcess;
    }

    private void enqueue(String name, ExistingWorkPolicy policy, OneTimeWorkRequest request) {
        Context context = CommonUtil.getApplicationContext();
        if (inMainProcess)
            WorkManager.getInstance(context).enqueueUniqueWork(name, policy, request);
        else
            RemoteWorkManager.getInstance(context).enqueueUniqueWork(name, policy, request);
    }

    private static OneTimeWorkRequest downloadRequest() {
        return new OneTimeWorkRequest.Builder(DownloadWorker.class)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .addTag("download")
                .build();
    }

    /** Schedules a background download when assets are queued and the device may download. */
    public void scheduleDownloadIfRequired() {
        VirtuosoDIAssetHelper helper = CommonUtil.getDIAssetHelper();
        if (helper.getAssetManager().getQueue().size() > 0 && helper.getBackplaneSettings().hasValidDownloadSession()) {
            enqueue(DownloadWorker.WORKER_NAME, ExistingWorkPolicy.KEEP, downloadRequest());
        } else if (Logger.shouldLog(3)) {
            Logger.d("No background download required");
        }
    }

    /** Schedules the download work again: after the running one, or in place of one that failed. */
    public void rescheduleOngoingDownload(boolean failed) {
        enqueue(DownloadWorker.WORKER_NAME, failed ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.APPEND_OR_REPLACE, downloadRequest());
    }

    /** Schedules the licence check again after the licence failed with the given error. */
    public void scheduleLicenseVerifier(int error) {
        if (Logger.shouldLog(3)) Logger.d("Scheduling license verification after error " + error);
        enqueue(LicenseVerificationWorker.WORKER_NAME, ExistingWorkPolicy.KEEP,
                new OneTimeWorkRequest.Builder(LicenseVerificationWorker.class)
                        .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                        .build());
    }

    /** Backplane settings changed (flags): the download permission may have changed with them. */
    public void scheduleSettingsPermissionReset(int flags) {
        if (flags != 0) scheduleDownloadIfRequired();
    }

    /** The work a device starts after a boot: a license check left failed, and the downloads. */
    public void scheduleStartupWorkers() {
        if (CommonUtil.getDIAssetHelper().getBackplaneSettings().getBackplaneAuthenticationStatus() == 3)
            scheduleLicenseVerifier(0);
    }
}
