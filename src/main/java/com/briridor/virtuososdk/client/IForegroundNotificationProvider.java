/*
 * The app supplies the notification the download service shows in the foreground. The interface
 * lets the service prepare the provider with a context, ask per intent whether to rebuild the
 * notification, pass in an existing notification to reuse, and build one for an asset.
 */
package com.briridor.virtuososdk.client;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

/**
 * The app's notifications for the download service in the foreground.
 */
public interface IForegroundNotificationProvider {
    void prepareNotificationProvider(Context context);

    boolean shouldUpdateForegroundServiceNotificationOnIntent(Context context, Intent intent);

    void setExistingNotificationForReuse(Notification notification);

    /**
     * The notification is built from both the asset and the intent that caused the update.
     */
    Notification getForegroundServiceNotification(Context context, IAsset asset, Intent intent);
}
