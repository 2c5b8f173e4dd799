package com.briridor.virtuososdk.internal.interfaces.downloader;

/**
 * Told when the engine has stopped.
 */
public interface IDownloaderCleanupObserver {
    void cleanupComplete();
}
