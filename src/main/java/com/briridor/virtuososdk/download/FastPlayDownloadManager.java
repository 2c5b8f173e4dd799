package com.briridor.virtuososdk.download;

import com.briridor.virtuososdk.internal.interfaces.downloader.IDownloader;
import com.briridor.virtuososdk.internal.interfaces.downloader.IFastPlayDownloadManager;
import com.google.common.util.concurrent.SettableFuture;

/**
 * Downloads the first segments of fast-play assets. Only segmented assets play fast, and they
 * come with the manifest parsing: there is nothing for it to download yet.
 */
public class FastPlayDownloadManager implements IFastPlayDownloadManager {
    private final IDownloader downloader;

    public FastPlayDownloadManager(IDownloader downloader) {
        this.downloader = downloader;
    }

    @Override
    public void newItem() {
        newItem(null);
    }

    @Override
    public void newItem(SettableFuture<Boolean> done) {
        if (done != null) done.set(true);
    }
}
