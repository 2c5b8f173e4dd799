package com.briridor.virtuososdk.download;

import android.content.Context;

import com.briridor.common.internal.interfaces.IVirtuosoClock;
import com.briridor.common.repository.interfaces.IEventRepository;
import com.briridor.virtuososdk.interfaces.toolkit.Assets;
import com.briridor.virtuososdk.internal.interfaces.IInternalServerSettings;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.internal.interfaces.autodownload.IInternalPlaylistManager;
import com.briridor.virtuososdk.internal.interfaces.downloader.IDownloadProgressObserver;
import com.briridor.virtuososdk.internal.interfaces.downloader.INotificationUpdateObserver;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Carries the downloads' progress to the service (storage, fast play) and to its notification.
 * The downloads that report to it come with the download engine.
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
}
