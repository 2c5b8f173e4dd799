/*
 * A singleton built with the application context. At startup it only queues the playlist worker
 * without force. The authority, parsing service manager and clock passed in are not kept.
 * setPlaybackDate and clearAll do nothing.
 */
package com.briridor.virtuososdk.autodownload;

import android.content.Context;

import com.briridor.common.internal.interfaces.IVirtuosoClock;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IParsingServiceManager;
import com.briridor.virtuososdk.internal.interfaces.autodownload.IInternalPlaylistManager;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

/**
 * The playlists whose next items download by themselves. The app enables no playlists (its
 * manifest leaves the feature off), so none are ever stored.
 */
@Singleton
public class VirtuosoPlaylistManager implements IInternalPlaylistManager {
    private final Context context;
    private IInternalAssetManager assetManager;

    @Inject
    public VirtuosoPlaylistManager(@Named("ApplicationContext") Context context, @Named("AppAuthority") String authority,
                                   IParsingServiceManager parsingServiceManager, IVirtuosoClock clock) {
        this.context = context;
    }

    @Override
    public void runStartupActions() {
        // Without force the KEEP policy applies, so while a playlist worker waits, another startup
        // adds no second one.
        PlaylistWorker.processPlaylists(context, false);
    }

    @Override
    public void setAssetManager(IInternalAssetManager assetManager) {
        this.assetManager = assetManager;
    }

    @Override
    public void setPlaybackDate(String assetId, long time) {
    }

    @Override
    public void clearAll() {
    }
}
