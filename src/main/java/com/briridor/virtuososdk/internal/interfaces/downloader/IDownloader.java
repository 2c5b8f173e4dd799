package com.briridor.virtuososdk.internal.interfaces.downloader;

import android.os.Bundle;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.monitor.IConnectivityMonitor;

/**
 * The download engine: it downloads the queue's items one by one and is told of everything that
 * changes what it may download.
 */
public interface IDownloader {
    /** A throughput measure. */
    interface IThroughput {
        /** In megabytes per second. */
        double mbs();
    }

    /** The state: 0 downloading, 1 idle, 2 paused, 4 blocked (Common.EngineStatus). */
    int state();

    void Pause();

    void Resume();

    /** Broadcasts the state to the app. */
    void broadcastStatus();

    /** The queue has a new item. */
    void NewItem();

    void PauseItem(int id);

    /** An item was removed; the flag says whether it was the one downloading. */
    void ItemRemoved(boolean current);

    void FlushBegin();

    void FlushEnd();

    void SettingChange(int flags);

    void BatterySettingChanged();

    void DeletionComplete(int id);

    void RetryOnStorageChange();

    /** The registry is loaded: downloading may begin. */
    void InitializationComplete();

    void setClientConfiguration(Bundle headers, int connectionTimeout, int socketTimeout);

    void registerExternalSegmentDownload(IAsset asset, Bundle options);

    void onBatteryLevelChanged(int level);

    void onConnectivityChange(IConnectivityMonitor.INetworkInfo info, boolean noConnectivity);

    void onPowerConnected();

    void onPowerDisconnected();

    IThroughput currentThroughput();

    IThroughput overallThroughput();

    IThroughput windowedThroughput();

    /** Stops the engine; the observer is told when it has. */
    void cleanup(IDownloaderCleanupObserver observer);

    /** Downloads an item beside the queue (an ad's media); the observer is told of it. */
    boolean NewSecondaryItem(Bundle item, ISecondaryDownloaderObserver observer);
}
