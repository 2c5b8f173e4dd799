package com.briridor.virtuososdk.internal.interfaces.downloader;

import android.os.Bundle;

import com.briridor.virtuososdk.client.IAsset;

/**
 * Told to update the service's notification.
 */
public interface INotificationUpdateObserver {
    void updateForegroundNotification(String action, Bundle bundle, IAsset item);
}
