package com.briridor.virtuososdk.autodownload;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.briridor.common.utility.Logger;

/**
 * Processes the playlists' next items, once at a time (force replaces work that waits). No
 * playlists are stored (see VirtuosoPlaylistManager): there are no next items to download.
 */
public class PlaylistWorker extends Worker {
    private static final String NAME = "VirtuosoPlaylistWorker";

    public PlaylistWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        if (Logger.shouldLog(3)) Logger.d("No playlists to process");
        return Result.success();
    }

    public static void processPlaylists(Context context, boolean force) {
        WorkManager.getInstance(context).enqueueUniqueWork(NAME, force ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.KEEP,
                OneTimeWorkRequest.from(PlaylistWorker.class));
    }
}
