package com.briridor.virtuososdk.internal.interfaces.downloader;

import android.os.Parcelable;

/**
 * Told of an item downloaded beside the queue.
 */
public interface ISecondaryDownloaderObserver {
    void downloadUpdate(IDownloader downloader, int status, Parcelable item);
}
