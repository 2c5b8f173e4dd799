/*
 * Supplies the foreground-service notification for the download SDK's
 * IForegroundNotificationProvider interface. prepareNotificationProvider stores the context and
 * creates a NotificationFactory. shouldUpdateForegroundServiceNotificationOnIntent filters out
 * event actions. getForegroundServiceNotification builds a new notification from each intent
 * through the factory, or returns the cached one when no intent is given.
 * setExistingNotificationForReuse seeds that cache and pushes the looked-up channel into the
 * factory's static field.
 */
package com.evlato;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IForegroundNotificationProvider;

public class ServiceForegroundNotificationProvider implements IForegroundNotificationProvider {
    private Context context;
    private NotificationChannel notificationChannel = null;
    private String channelId = null;
    /**
     * Shared cache: written both by setExistingNotificationForReuse and by
     * getForegroundServiceNotification.
     */
    private Notification currentNotification = null;

    private NotificationFactory notificationFactory;

    @Override
    public void prepareNotificationProvider(Context app) {
        context = app;
        notificationFactory = new NotificationFactory("Evlato");
    }

    @Override
    public boolean shouldUpdateForegroundServiceNotificationOnIntent(Context context, Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        if (context != null && intent != null && action != null) {
            // Mirrors NotificationFactory.getNotification, which returns null for any action
            // containing ".EVENT".
            if (action.contains(".EVENT")) {
                //events are only logged, they never update the notification
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public void setExistingNotificationForReuse(Notification notification) {
        //keep the current notification unless it is missing or its channel changed
        String cid = notification.getChannelId();
        // While notificationChannel stays null, for example because no NotificationManager was
        // available, this branch runs on every call.
        if (currentNotification == null || notificationChannel == null || !currentNotification.getChannelId().equals(cid)) {
            // Uses the context stored by prepareNotificationProvider, so that method must have run
            // first.
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (nm != null) {
                notificationChannel = nm.getNotificationChannel(cid);
            }

            // The factory replaces this static channel with its own when it first creates its
            // builder.
            NotificationFactory.setChannel(notificationChannel);
            channelId = cid;
            currentNotification = notification;
        }
    }

    @Override
    public Notification getForegroundServiceNotification(Context context, IAsset iAsset, Intent intent) {
        if (intent == null) {
            return currentNotification;
        }

        if (notificationFactory == null) {
            // Created lazily as well, in case this is called before prepareNotificationProvider.
            notificationFactory = new NotificationFactory("Evlato");
        }

        // For event actions the factory returns null, and that null becomes the cached
        // notification returned on later calls without an intent.
        currentNotification = notificationFactory.getNotification(context, intent);
        return currentNotification;
    }
}
