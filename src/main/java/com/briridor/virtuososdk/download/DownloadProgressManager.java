package com.briridor.virtuososdk.download;

import android.content.Context;
import android.os.Bundle;

import com.briridor.common.internal.interfaces.IVirtuosoClock;
import com.briridor.common.repository.interfaces.IEventRepository;
import com.briridor.common.utility.CommonUtil;
import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.interfaces.toolkit.Assets;
import com.briridor.virtuososdk.internal.interfaces.IInternalServerSettings;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.internal.interfaces.autodownload.IInternalPlaylistManager;
import com.briridor.virtuososdk.internal.interfaces.downloader.IDownloadProgressObserver;
import com.briridor.virtuososdk.internal.interfaces.downloader.INotificationUpdateObserver;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Carries the downloads' progress to the service (storage, fast play) and to its notification,
 * and to the clients as the NOTIFICATION_* broadcasts that VirtuosoContentBox's
 * ClientMessageReceiver reads.
 */
public class DownloadProgressManager {
    private final Context context;
    private final String authority;
    private IDownloadProgressObserver progressObserver;
    private INotificationUpdateObserver notificationObserver;

    @Inject
    public DownloadProgressManager(@Named("ApplicationContext") Context context, @Named("AppAuthority") String authority,
                                   IInternalServerSettings serverSettings, IRegistryInstance registry, IEventRepository eventRepository,
                                   IVirtuosoClock clock, Assets assets, IInternalPlaylistManager playlistManager) {
        this.context = context;
        this.authority = authority;
    }

    public synchronized void setDownloadProgressObserver(IDownloadProgressObserver observer) {
        progressObserver = observer;
    }

    public synchronized void setNotificationUpdateObserver(INotificationUpdateObserver observer) {
        notificationObserver = observer;
    }

    /** The service, told to measure the storage anew or to retry once storage frees up. */
    synchronized IDownloadProgressObserver progressObserver() {
        return progressObserver;
    }

    /**
     * Tells the clients and the service's notification of a download's step: the action
     * (Common.Notifications.INTENT_NOTIFICATION_*) with the asset and, when not negative, the
     * reason it stopped (Common.Notifications.DownloadStopReason).
     */
    void notify(String intent, IAsset asset, int stopReason) {
        Bundle extras = new Bundle();
        if (asset != null) extras.putParcelable(Common.Notifications.EXTRA_NOTIFICATION_FILE, asset);
        if (stopReason >= 0) extras.putInt(Common.Notifications.EXTRA_NOTIFICATION_DOWNLOAD_STOP_REASON, stopReason);
        String action = authority + intent;
        CommonUtil.Broadcasts.sendBroadcastWithContext(action, extras, context, VirtuosoContentBox.ClientMessageReceiver.class);
        INotificationUpdateObserver observer;
        synchronized (this) {
            observer = notificationObserver;
        }
        if (observer != null) observer.updateForegroundNotification(action, extras, asset);
    }
}
