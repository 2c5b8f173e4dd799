package com.briridor.virtuososdk.backplane;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.briridor.common.comms.ServerComms;
import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The device's sync with the backplane, run as work once the network is there, and the locks
 * that keep the backplane requests (sync, registration) one at a time.
 */
public class ScheduledRequestWorker extends Worker {
    public static final String WORKER_NAME = "VirtuosoSyncWorker";
    private static final String ASSETS_VIEWED = "VirtuosoAssetsViewed";
    private static final Map<String, Semaphore> locks = new HashMap<>();

    public ScheduledRequestWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    private static Semaphore lock(String name) {
        synchronized (locks) {
            Semaphore lock = locks.get(name);
            if (lock == null) {
                lock = new Semaphore(1);
                locks.put(name, lock);
            }
            return lock;
        }
    }

    /** Waits for the named backplane request lock. */
    public static void getSyncLock(Context context, String name) {
        lock(name).acquireUninterruptibly();
    }

    public static void releaseSyncLock(Context context, String name) {
        lock(name).release();
    }

    /** Syncs a registered device with the backplane, or reports the assets viewed. */
    @Override
    public Result doWork() {
        CommonUtil.initializeSDK(getApplicationContext());
        if (getInputData().getBoolean(ASSETS_VIEWED, false)) {
            // Rows that the backplane doesn't take stay for the next report.
            DownloadServerComms.assetsViewed(getApplicationContext());
            return Result.success();
        }
        if (CommonUtil.getDIAssetHelper().getBackplaneSettings().getBackplaneAuthenticationStatus() <= 0) {
            if (Logger.shouldLog(3)) Logger.d("Device not registered, no sync");
            return Result.success();
        }
        getSyncLock(getApplicationContext(), "SYNC");
        try {
            ServerComms.sync(getApplicationContext(), VirtuosoContentBox.ClientMessageReceiver.class, VirtuosoService.ServiceMessageReceiver.class);
        } finally {
            releaseSyncLock(getApplicationContext(), "SYNC");
        }
        return Result.success();
    }

    private static boolean schedule(Context context, boolean replace, long delaySeconds) {
        try {
            WorkManager.getInstance(context).enqueueUniqueWork(WORKER_NAME, replace ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.KEEP,
                    new OneTimeWorkRequest.Builder(ScheduledRequestWorker.class)
                            .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                            .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                            .build());
            return true;
        } catch (RuntimeException e) {
            Logger.w("Cannot schedule the backplane sync", e);
            return false;
        }
    }

    /**
     * Schedules a sync now; a forced one replaces a sync already waiting.
     *
     * @return whether it was scheduled
     */
    public static boolean scheduleSyncNow(Context context, boolean forceSync, boolean reminder, boolean expedited) {
        return schedule(context, forceSync, 0);
    }

    /** Reports the views recorded in the assetviewed table to the backplane once the network is there. */
    public static void scheduleAssetViewedRequest(Context context) {
        WorkManager.getInstance(context).enqueueUniqueWork(ASSETS_VIEWED, ExistingWorkPolicy.APPEND_OR_REPLACE,
                new OneTimeWorkRequest.Builder(ScheduledRequestWorker.class)
                        .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                        .setInputData(new Data.Builder().putBoolean(ASSETS_VIEWED, true).build())
                        .build());
    }

    /** Schedules a sync after the delay, in seconds. */
    public static boolean scheduleDelayedSync(Context context, boolean force, int delaySeconds) {
        return schedule(context, force, delaySeconds);
    }
}
