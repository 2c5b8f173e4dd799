/*
 * Lookups return IIdentifier, but pause and resume take IAsset, so a caller narrows a found item
 * before it controls the download. Downloaded items come as cursors, either whole or with a
 * projection, selection and selection arguments in the manner of a ContentResolver query.
 */
package com.briridor.virtuososdk.client;

import android.database.Cursor;

import com.briridor.virtuososdk.client.builders.FileAssetBuilder;
import com.briridor.virtuososdk.client.builders.HLSAssetBuilder;

import java.util.List;

/**
 * Creates, finds and removes assets.
 */
public interface IAssetManager {
    /** The assets that are downloaded. */
    interface IDownloaded {
        Cursor getCursor();

        Cursor getCursor(String[] projection, String selection, String[] selectionArgs);
    }

    IQueue getQueue();

    IDownloaded getDownloaded();

    IIdentifier get(String uuid);

    IIdentifier get(int id);

    List<IIdentifier> getByAssetId(String assetId);

    void createFileAsset(FileAssetBuilder.FileAssetParams params);

    void createHLSSegmentedAssetAsync(HLSAssetBuilder.HLSAssetParams params);

    void pauseDownload(IAsset asset);

    void resumeDownload(IAsset asset);

    int delete(int id);

    int deleteAll();
}
