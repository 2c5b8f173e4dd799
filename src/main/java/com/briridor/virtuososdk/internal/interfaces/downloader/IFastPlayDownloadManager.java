package com.briridor.virtuososdk.internal.interfaces.downloader;

/**
 * Downloads the first segments of assets for fast play.
 */
public interface IFastPlayDownloadManager {
    /** An asset may have fast-play segments to download. */
    void newItem();

    /** The same; the future is set when fast play has no more to download. */
    void newItem(com.google.common.util.concurrent.SettableFuture<Boolean> done);
}
