package com.briridor.virtuososdk.manager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.dagger.VirtuosoDIClockHelper;
import com.briridor.virtuososdk.database.impl.provider.File;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.util.concurrent.TimeUnit;

/**
 * Expires downloaded assets: an asset expires at the earliest of its download time plus its
 * expiry after download (ead), its first play plus its expiry after play (eap) and the end of its
 * availability window. Expired assets get status 11 and the clients are told ASSET_EXPIRED. The
 * work runs again at the next expiry.
 */
public class ExpiryWorker extends Worker {
    public static final String WORKER_NAME = "VirtuosoExpiryWorker";
    private static final int STATUS_COMPLETE = 10;
    private static final int STATUS_EXPIRED = 11;

    public ExpiryWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /** When the asset expires, in seconds; Long.MAX_VALUE when it doesn't. */
    static long effectiveExpiry(long ead, long eap, long endWindow, long completeTime, long firstPlay) {
        long expiry = Long.MAX_VALUE;
        if (ead > 0 && completeTime > 0) expiry = Math.min(expiry, completeTime + ead);
        if (eap > 0 && firstPlay > 0) expiry = Math.min(expiry, firstPlay + eap);
        if (endWindow > 0) expiry = Math.min(expiry, endWindow);
        return expiry;
    }

    private static Cursor downloaded(Context context) {
        String authority = CommonUtil.getAuthority(context);
        return context.getContentResolver().query(File.FileColumns.CONTENT_URI(authority),
                new String[]{"_id", "ead", "eap", "endWindow", "completeTime", "firstPlayTime"},
                File.FileColumns.DOWNLOAD_STATUS + " = ?", new String[]{Integer.toString(STATUS_COMPLETE)}, null);
    }

    private static long expiryOf(Cursor c) {
        return effectiveExpiry(c.getLong(1), c.getLong(2), c.getLong(3), c.getLong(4), c.getLong(5));
    }

    /** Expires what is due; returns how many assets expired. */
    static int expireNow(Context context, long now) {
        String authority = CommonUtil.getAuthority(context);
        ContentResolver resolver = context.getContentResolver();
        int expired = 0;
        try (Cursor c = downloaded(context)) {
            while (c != null && c.moveToNext()) {
                if (expiryOf(c) > now) continue;
                ContentValues values = new ContentValues();
                values.put(File.FileColumns.DOWNLOAD_STATUS, STATUS_EXPIRED);
                resolver.update(File.FileColumns.CONTENT_URI(authority), values, "_id = ?", new String[]{Long.toString(c.getLong(0))});
                Bundle b = new Bundle();
                b.putInt("_id", (int) c.getLong(0));
                com.briridor.common.utility.CommonUtil.Broadcasts.sendBroadcast(authority + ".virtuoso.intent.action.ASSET_EXPIRED", b, VirtuosoContentBox.ClientMessageReceiver.class);
                expired++;
            }
        }
        return expired;
    }

    @Override
    public Result doWork() {
        long now = new VirtuosoDIClockHelper().getClock().timeInSeconds();
        int expired = expireNow(getApplicationContext(), now);
        if (Logger.shouldLog(3)) Logger.d("Expired " + expired + " assets");
        scheduleNextExpiry(getApplicationContext());
        return Result.success();
    }

    /** Schedules the expiry work for the next asset to expire, if any. */
    public static void scheduleNextExpiry(Context context) {
        long next = Long.MAX_VALUE;
        try (Cursor c = downloaded(context)) {
            while (c != null && c.moveToNext()) next = Math.min(next, expiryOf(c));
        }
        if (next == Long.MAX_VALUE) return;
        long delay = Math.max(0, next - new VirtuosoDIClockHelper().getClock().timeInSeconds());
        WorkManager.getInstance(context).enqueueUniqueWork(WORKER_NAME, ExistingWorkPolicy.REPLACE,
                new OneTimeWorkRequest.Builder(ExpiryWorker.class).setInitialDelay(delay, TimeUnit.SECONDS).build());
    }

    /** The same, asked from the service. */
    public static void scheduleNextExpiryRemote(Context context) {
        scheduleNextExpiry(context);
    }

    /** Runs the expiry work now. */
    public static void runExpiryNowRemote(Context context) {
        WorkManager.getInstance(context).enqueueUniqueWork(WORKER_NAME, ExistingWorkPolicy.REPLACE, OneTimeWorkRequest.from(ExpiryWorker.class));
    }
}
