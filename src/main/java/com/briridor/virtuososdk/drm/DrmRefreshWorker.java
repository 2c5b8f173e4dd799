/*
 * Runs as a WorkManager job. reschedule enqueues a unique daily periodic request. Each run of
 * doWork queries the file provider for rows with protected = 1, looks each row's asset up by uuid,
 * and writes hasAllLicenses back to that row by _id. The run returns success once the cursor has
 * been walked, whatever the individual results were.
 */
package com.briridor.virtuososdk.drm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.database.impl.provider.File;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.util.concurrent.TimeUnit;

/**
 * Checks the DRM licences of protected assets once a day: each protected asset's licence state
 * (hasAllLicenses) is refreshed from the licences it holds. This build acquires no DRM licences,
 * so a protected asset holds none.
 */
public class DrmRefreshWorker extends Worker {
    private static final String NAME = "VirtuosoDrmRefreshWorker";

    public DrmRefreshWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        String authority = CommonUtil.getAuthority(context);
        // Projection order matters: column 0 (_id) keys the update and column 1 (uuid) keys the
        // asset lookup. try-with-resources closes the cursor even if an update throws.
        try (Cursor c = context.getContentResolver().query(File.FileColumns.CONTENT_URI(authority), new String[]{"_id", "uuid"},
                "protected = 1", null, null)) {
            // A null cursor ends the loop at once, and the run still reports success.
            while (c != null && c.moveToNext()) {
                Object asset = CommonUtil.getDIAssetHelper().getAssetManager().get(c.getString(1));
                // An asset that is missing (null) or not segmented gets no update, so its stored
                // flag keeps its old value.
                if (!(asset instanceof IEngVSegmentedFile)) continue;
                ContentValues values = new ContentValues();
                values.put("hasAllLicenses", ((IEngVSegmentedFile) asset).hasLicenses(context) ? 1 : 0);
                context.getContentResolver().update(File.FileColumns.CONTENT_URI(authority), values, "_id = ?", new String[]{c.getString(0)});
            }
        }
        if (Logger.shouldLog(3)) Logger.d("DRM licences checked");
        return Result.success();
    }

    public static void reschedule(Context context) {
        // With KEEP, a request already enqueued under NAME is left as it is, so calling this again
        // does not restart the one-day period.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(DrmRefreshWorker.class, 1, TimeUnit.DAYS).build());
    }
}
