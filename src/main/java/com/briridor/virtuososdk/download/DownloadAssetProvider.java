package com.briridor.virtuososdk.download;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.content.ContentValues;

import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.utility.ClientStorageInfo;

/**
 * Hands the downloader the next item of the queue: the queue's first asset, as a bundle of its
 * row; null, with noMoreItemsAfterItemBundle set, when the queue is empty.
 */
public class DownloadAssetProvider {
    private final IInternalAssetManager assets;
    /** The storage the downloads may still use. */
    final ClientStorageInfo storageInfo;
    protected boolean noMoreItemsAfterItemBundle;
    private FastPlayDownloadManager fastPlayDownloadManager;

    public DownloadAssetProvider(Context context, IInternalAssetManager assetManager, IInternalSettings settings,
                                 IRegistryInstance registry, ClientStorageInfo storageInfo) {
        this.assets = assetManager;
        this.storageInfo = storageInfo;
    }

    public void setFastPlayDownloadManager(FastPlayDownloadManager manager) {
        fastPlayDownloadManager = manager;
    }

    public Bundle getItemBundle() {
        try (Cursor c = assets.getQueue().getCursor()) {
            noMoreItemsAfterItemBundle = c == null || !c.moveToFirst();
            if (noMoreItemsAfterItemBundle) return null;
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, values);
            Bundle item = new Bundle();
            item.putParcelable("virtuoso_file", values);
            return item;
        }
    }
}
