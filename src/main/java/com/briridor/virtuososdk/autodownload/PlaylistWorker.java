package com.briridor.virtuososdk.autodownload;

import android.content.Context;

import com.briridor.common.utility.Logger;

/**
 * Processes the playlists' next items. No playlists are stored (see VirtuosoPlaylistManager).
 */
public final class PlaylistWorker {
    private PlaylistWorker() {
    }

    public static void processPlaylists(Context context, boolean force) {
        if (Logger.shouldLog(3)) Logger.d("No playlists to process");
    }
}
