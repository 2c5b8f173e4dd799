package com.briridor.virtuososdk.internal.interfaces.downloader;

/**
 * Told by the download progress of what the service must do.
 */
public interface IDownloadProgressObserver {
    void checkStorageForRetry();

    void fastplayAssetBlocksDownload();

    void updateStorage();
}
