package com.briridor.virtuososdk.internal.interfaces.autodownload;

import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;

/**
 * The playlists whose next items download by themselves.
 */
public interface IInternalPlaylistManager {
    /** Runs what playlists need when the service starts. */
    void runStartupActions();

    void setAssetManager(IInternalAssetManager assetManager);

    /** Records when the asset was played (in ms). */
    void setPlaybackDate(String assetId, long time);

    /** Removes every playlist. */
    void clearAll();
}
