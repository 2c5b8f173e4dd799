package com.evlato;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.service.VirtuosoServiceStarter;

/**
 * Starts the download service on boot, on an app update and when the SDK asks for a restart, in
 * the foreground with the app's download notification.
 */
public class EvlatoServiceStarter extends VirtuosoServiceStarter {
    private static final ServiceForegroundNotificationProvider notificationProvider = new ServiceForegroundNotificationProvider();

    @Override
    public Notification getForegroundServiceNotification(Context context, Intent reason) {
        notificationProvider.prepareNotificationProvider(context.getApplicationContext());
        // Without a reason the service is starting: the notification for its start.
        return notificationProvider.getForegroundServiceNotification(context, null,
                reason != null ? reason : new Intent(Common.START_VIRTUOSO_SERVICE));
    }
}
