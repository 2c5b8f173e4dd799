// Stand-in for androidx.work's ForegroundInfo: the notification (and its id and service type) of work run in the foreground.
package androidx.work;

import android.app.Notification;

public final class ForegroundInfo {
    private final int notificationId;
    private final Notification notification;
    private final int foregroundServiceType;

    public ForegroundInfo(int notificationId, Notification notification, int foregroundServiceType) {
        this.notificationId = notificationId;
        this.notification = notification;
        this.foregroundServiceType = foregroundServiceType;
    }

    public int getNotificationId() { return notificationId; }

    public Notification getNotification() { return notification; }

    public int getForegroundServiceType() { return foregroundServiceType; }
}
