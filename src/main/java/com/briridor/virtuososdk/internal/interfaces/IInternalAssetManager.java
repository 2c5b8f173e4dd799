package com.briridor.virtuososdk.internal.interfaces;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IAssetManager;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoSegmentedFile;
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

    /** Adds an HLS asset, to be parsed before it is queued. */
    VirtuosoSegmentedFile createHLSSegmentedAsset(String assetId, String url, String metadata, boolean downloadKeys, boolean addToQueue,
                                                 boolean fastPlay, int adSupport, int desiredVideoBitrate, long expireAfterDownload,
                                                 long expireAfterPlay, long startWindow, long endWindow, int downloadLimit)
            throws AssetCreationFailedException;

    /** Adds a DASH asset, to be parsed before it is queued. */
    VirtuosoSegmentedFile createMPDSegmentedAsset(String assetId, String url, String metadata, boolean addToQueue, boolean fastPlay,
                                                 int adSupport, int desiredVideoBitrate, int desiredAudioBitrate, long expireAfterDownload,
                                                 long expireAfterPlay, long startWindow, long endWindow, int downloadLimit)
            throws AssetCreationFailedException;

    /** Stores the asset's changes; notify tells its observers. */
    void updateFromEngine(com.briridor.common.internal.interfaces.IEngVAsset asset, boolean notify);

    /** Stores a parsed asset, queued at the end when asked. */
    void updateFromParser(com.briridor.common.internal.interfaces.IEngVAsset asset, boolean addToQueue);
}
