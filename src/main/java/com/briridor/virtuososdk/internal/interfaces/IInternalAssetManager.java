package com.briridor.virtuososdk.internal.interfaces;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IAssetManager;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.internal.interfaces.autodownload.IInternalPlaylistManager;

import java.util.List;

/**
 * The engine's view of the asset manager.
 */
public interface IInternalAssetManager extends IAssetManager {
    /** The queue in download order. */
    interface IDownloadQueue {
        /** The next asset to download, or null. */
        IIdentifier getNextDownload();
    }

    @Override
    IInternalQueue getQueue();

    IDownloadQueue getDownloadQueue();

    /** The assets' rows. */
    android.database.Cursor getCursor(String[] projection, String selection, String[] selectionArgs);

    /** Stores the asset's first play time. */
    void updateFirstPlayTime(com.briridor.common.internal.interfaces.IEngVAsset asset);

    /** Storage the downloads use, in MB. */
    double usedMBStorage();

    /** Deletes every asset; the flags say whether the delete is a reset and whether it is remote. */
    int deleteAll(boolean reset, boolean remote);

    /** Deletes an asset the backplane removed. */
    void remotedelete(IAsset asset);

    /** The uuids of the assets there are. */
    List<String> getCurrentAssets(boolean includeQueued);

    /** The uuids of the assets with permission to play. */
    List<String> getPermittedAssets(boolean includeQueued);

    IInternalPlaylistManager getPlaylistManager();
}
