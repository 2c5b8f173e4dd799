package com.briridor.virtuososdk.download;

import android.content.Context;
import android.os.Bundle;

import com.briridor.common.repository.interfaces.IEventRepository;
import com.briridor.common.utility.CommonUtil;
import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalServerSettings;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.internal.interfaces.downloader.IDownloader;
import com.briridor.virtuososdk.internal.interfaces.downloader.IDownloaderCleanupObserver;
import com.briridor.virtuososdk.internal.interfaces.downloader.ISecondaryDownloaderObserver;
import com.briridor.virtuososdk.monitor.IBatteryMonitor;
import com.briridor.virtuososdk.monitor.IConnectivityMonitor;

/**
 * The download engine's control: its state (paused, idle, blocked while the device has no
 * download session), reported to the clients as ENGINE_STATUS_UPDATE, and the queue's next item,
 * asked of the item provider on each change. The transfer of the items comes with the download
 * engine: in this build nothing is transferred, so the engine is idle or paused.
 */
public class DownloaderImpl implements IDownloader {
    /** Errors after which an item is given up. */
    public static final int MAX_DOWNLOAD_ERRORS = 3;

    private static final int IDLE = 1;
    private static final int PAUSED = 2;
    private static final int BLOCKED = 4;

    private final String authority;
    private final DownloadAssetProvider itemProvider;
    private final IInternalServerSettings serverSettings;
    private volatile boolean paused;
    private volatile boolean initialized;
    private volatile int lastState = -1;

    private static final IThroughput NONE = () -> 0.0;

    public DownloaderImpl(Context context, String authority, DownloadProgressManager progressManager, DownloadAssetProvider itemProvider,
                          IBatteryMonitor batteryMonitor, IInternalSettings settings, IInternalServerSettings serverSettings,
                          IRegistryInstance registry, IEventRepository eventRepository, IInternalAssetManager assetManager) {
        this.authority = authority;
        this.itemProvider = itemProvider;
        this.serverSettings = serverSettings;
        this.paused = "2".equals(registry.get("downloader_init_state"));
    }

    @Override
    public int state() {
        if (paused) return PAUSED;
        return serverSettings.getAuthenticationStatus() == 1 && serverSettings.getDownloadEnabled() ? IDLE : BLOCKED;
    }

    @Override
    public void broadcastStatus() {
        int state = state();
        lastState = state;
        Bundle b = new Bundle();
        b.putInt("engineStatus", state);
        CommonUtil.Broadcasts.sendBroadcast(authority + ".virtuoso.intent.action.ENGINE_STATUS_UPDATE", b, VirtuosoContentBox.ClientMessageReceiver.class);
    }

    private void stateMayHaveChanged() {
        if (state() != lastState) broadcastStatus();
    }

    /** Asks the item provider for the queue's next item (the service follows the queue from it). */
    private void checkQueue() {
        if (!initialized || paused) return;
        Bundle item = itemProvider.getItemBundle();
        if (item != null && Logger.shouldLog(3)) Logger.d("Queued item waits for the download engine");
        stateMayHaveChanged();
    }

    @Override
    public void Pause() {
        paused = true;
        stateMayHaveChanged();
    }

    @Override
    public void Resume() {
        paused = false;
        checkQueue();
        stateMayHaveChanged();
    }

    @Override
    public void NewItem() {
        checkQueue();
    }

    @Override
    public void PauseItem(int id) {
        checkQueue();
    }

    @Override
    public void ItemRemoved(boolean current) {
        checkQueue();
    }

    @Override
    public void FlushBegin() {
    }

    @Override
    public void FlushEnd() {
        checkQueue();
    }

    @Override
    public void SettingChange(int flags) {
        checkQueue();
    }

    @Override
    public void BatterySettingChanged() {
        checkQueue();
    }

    @Override
    public void DeletionComplete(int id) {
        checkQueue();
    }

    @Override
    public void RetryOnStorageChange() {
        checkQueue();
    }

    @Override
    public void InitializationComplete() {
        initialized = true;
        checkQueue();
    }

    @Override
    public void setClientConfiguration(Bundle headers, int connectionTimeout, int socketTimeout) {
    }

    @Override
    public void registerExternalSegmentDownload(IAsset asset, Bundle options) {
    }

    @Override
    public void onBatteryLevelChanged(int level) {
    }

    @Override
    public void onConnectivityChange(IConnectivityMonitor.INetworkInfo info, boolean noConnectivity) {
        if (!noConnectivity) checkQueue();
    }

    @Override
    public void onPowerConnected() {
    }

    @Override
    public void onPowerDisconnected() {
    }

    @Override
    public IThroughput currentThroughput() {
        return NONE;
    }

    @Override
    public IThroughput overallThroughput() {
        return NONE;
    }

    @Override
    public IThroughput windowedThroughput() {
        return NONE;
    }

    @Override
    public void cleanup(IDownloaderCleanupObserver observer) {
        initialized = false;
        if (observer != null) observer.cleanupComplete();
    }

    @Override
    public boolean NewSecondaryItem(Bundle item, ISecondaryDownloaderObserver observer) {
        return false;
    }
}
