/*
 * Builds the foreground-service notifications shown while downloads run. getNotification reads a
 * package prefix from the app's manifest meta-data, strips it from the intent action, and maps
 * what remains, plus an optional stop-reason extra, to one of the notification IDs below. Event
 * actions are only logged and yield null. createNotification then turns an ID into a title, an
 * optional progress bar and a tap intent that deep-links into the app. The channel and builder are
 * static, so every instance shares them: they are created on the first createNotification call,
 * and values set on the builder persist between notifications.
 */
package com.evlato;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IEvent;

/**
 * Factory for creating notifications for the ForegroundService
 */
public class NotificationFactory {
    //Notification IDs
    static final int PROGRESS_NOTIFICATION = 0;
    static final int COMPLETED_NOTIFICATION = 1;
    static final int STOPPED_NOTIFICATION = 2;
    static final int PAUSED_NOTIFICATION = 3;
    static final int RESTART_NOTIFICATION = 4;
    static final int FAILED_NOTIFICATION = 5;

    static final int BATTERY_THRESHOLD_NOTIFICATION = 6;
    static final int BLOCKED_STORAGE_NOTIFICATION = 7;

    static final String LOG_TAG = NotificationFactory.class.getName();
    /**
     * Prefix of every notification title, followed by ": " and a status text.
     */
    private String applicationName;

    private static final String channelID = "EVLATO_CHANNEL_ID";
    private static final String channelName = "Evlato Background Activity";
    private static final String channelDescription = "Helps with downloads when the app is in the background.";

    private static NotificationChannel notificationChannel;
    private static NotificationCompat.Builder compatNotificationBuilder;

    public NotificationFactory(String applicationName) {
        this.applicationName = applicationName;
    }

    public static void setChannel(NotificationChannel channel) {
        notificationChannel = channel;
    }

    /**
     * Returns null for event actions, or when the meta-data key or the action is missing;
     * otherwise it returns a built notification.
     */
    public Notification getNotification(Context c, Intent intent) {
        Notification notification = null;
        if (intent == null) {
            // The default intent goes through the same action matching as a real one.
            intent = defaultNotificationIntent(c);
        }

        String pckg = null;
        try {
            ApplicationInfo appInf = c.getPackageManager().getApplicationInfo
                    (c.getPackageName(), PackageManager.GET_META_DATA);
            // If the manifest has no meta-data, bundle is null and getString throws; the catch
            // turns that into a RuntimeException. A present bundle without the key only leaves
            // pckg null, so the method returns null.
            Bundle bundle = appInf.metaData;
            pckg = bundle.getString("com.briridor.virtuososdk.client.pckg");
        } catch (Exception e) {
            throw new RuntimeException("Briridor::Cannot retrieve client", e);
        }

        // unhandled actions and the service start fall back to the restart notification
        int note_id = RESTART_NOTIFICATION;
        IAsset asset = null;
        // Lets the logs tell "no stop reason sent" apart from a reason of 0; stat itself stays 0
        // when the extra is absent.
        boolean stat_set = false;
        int stat = 0;

        String action = intent.getAction();
        if (pckg != null && action != null) {
            // A substring match, so any action containing ".EVENT" anywhere is treated as an
            // event, before any prefix stripping.
            if (action.contains(".EVENT")) {
                //event - log it
                IEvent ev = intent.getParcelableExtra("notification_event");
                if (ev != null) {
                    Log.d(LOG_TAG, "Got event named(" + ev.name() + ") asset(" + ev.assetId() + " data(" + ev.numericData() + ")");
                }
                //note do not send any notification for this, it is just a log event
                return null;
            } else {
                // Skips the extras entirely, so the restart notification is built with a null
                // asset.
                if (action.equals(Common.START_VIRTUOSO_SERVICE)) {
                    //service start shows the restart notification without an asset
                } else {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        if (bundle.containsKey("notification_download_stop_reason")) {
                            stat_set = true;
                            stat = bundle.getInt("notification_download_stop_reason");
                        }
                        // Read even when no stop reason is present, so progress can be computed
                        // for start and update actions.
                        asset = bundle.getParcelable("notification_file");

                        // Blocked stop reasons return before the action is examined, so they
                        // override it; for example, a stopped action whose reason is
                        // BLOCKED_BATTERY yields the battery notification.
                        if (stat == Common.Notifications.DownloadStopReason.BLOCKED_BATTERY) {
                            return createNotification(BATTERY_THRESHOLD_NOTIFICATION, c, asset);
                        } else if(stat == Common.Notifications.DownloadStopReason.BLOCKED_STORAGE) {
                            return createNotification(BLOCKED_STORAGE_NOTIFICATION, c, asset);
                        }
                    }

                    // replace removes every occurrence of the prefix. With pckg "com.x", the
                    // action "com.x.NOTIFICATION_DOWNLOAD_COMPLETE" becomes
                    // ".NOTIFICATION_DOWNLOAD_COMPLETE".
                    String strippedAction = action.replace(pckg, "");
                    switch (strippedAction) {
                        case ".NOTIFICATION_DOWNLOAD_START":
                            // Start and update both use the progress notification, so the bar
                            // reflects the asset's current size on each call.
                            note_id = PROGRESS_NOTIFICATION;
                            if (asset != null) {
                                Log.d(LOG_TAG, "DOWNLOAD START NOTIFICATION FOR " + asset.getUuid() + " stat: " + ((stat_set) ? stat : "unknown"));
                            } else {
                                Log.d(LOG_TAG, "DOWNLOAD STOP NOTIFICATION FOR UNKNOWN stat: " + ((stat_set) ? stat : "unknown"));
                            }
                            break;
                        case ".NOTIFICATION_DOWNLOAD_COMPLETE":
                            note_id = COMPLETED_NOTIFICATION;
                            if (asset != null) {
                                Log.d(LOG_TAG, "DOWNLOAD COMPLETE NOTIFICATION FOR " + asset.getUuid() + " stat: " + ((stat_set) ? stat : "unknown"));
                            } else {
                                Log.d(LOG_TAG, "DOWNLOAD STOP NOTIFICATION FOR UNKNOWN stat: " + ((stat_set) ? stat : "unknown"));
                            }
                            break;
                        case ".NOTIFICATION_DOWNLOAD_STOPPED":
                            note_id = STOPPED_NOTIFICATION;
                            if (asset != null) {
                                Log.d(LOG_TAG, "DOWNLOAD STOP NOTIFICATION FOR " + asset.getUuid() + " stat: " + ((stat_set) ? stat : "unknown"));
                            } else {
                                Log.d(LOG_TAG, "DOWNLOAD STOP NOTIFICATION FOR UNKNOWN stat: " + ((stat_set) ? stat : "unknown"));
                            }
                            break;
                        case ".NOTIFICATION_DOWNLOAD_UPDATE":
                            note_id = PROGRESS_NOTIFICATION;
                            if (asset != null) {
                                Log.d(LOG_TAG, "DOWNLOAD UPDATE NOTIFICATION FOR " + asset.getUuid() + " stat: " + ((stat_set) ? stat : "unknown"));
                            } else {
                                Log.d(LOG_TAG, "DOWNLOAD STOP NOTIFICATION FOR UNKNOWN stat: " + ((stat_set) ? stat : "unknown"));
                            }
                            break;
                        case ".NOTIFICATION_DOWNLOADS_PAUSED":
                            note_id = PAUSED_NOTIFICATION;
                            if (asset != null) {
                                Log.d(LOG_TAG, "DOWNLOAD PAUSED NOTIFICATION FOR " + asset.getUuid() + " stat: " + ((stat_set) ? stat : "unknown"));
                            } else {
                                Log.d(LOG_TAG, "DOWNLOAD PAUSED NOTIFICATION FOR UNKNOWN stat: " + ((stat_set) ? stat : "unknown"));
                            }
                            break;
                        case ".NOTIFICATION_MANIFEST_PARSE_FAILED":
                            Log.d(LOG_TAG, "EXCEPTIONAL CIRCUMSTANCE NOTIFICATION for asset failed to be queued while in background");
                            note_id = FAILED_NOTIFICATION;
                            break;
                        default:
                            // Unknown actions keep note_id at RESTART_NOTIFICATION and still
                            // produce that notification.
                            Log.d(LOG_TAG, "UNHANDLED NOTIFICATION ACTION " + strippedAction);
                            break;
                    }
                }

            }
            if (note_id > -1) {
                // asset may be null here, for example for the service start or a failed manifest
                // parse; createNotification tolerates that.
                notification = createNotification(note_id, c, asset);
            }
        }
        return notification;
    }

    private Intent defaultNotificationIntent(Context context) {
        // Opens MainActivity in a fresh task, clearing any existing one.
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("foregroundservice.action.ForegroundServiceNotificationAction");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /**
     * A noteId outside the known IDs gives a title of just the application name and ": ", and no
     * progress bar. progress stays -1 for every ID except progress and completed, which hides the
     * bar below.
     */
    Notification createNotification(int noteId, Context context, IAsset asset) {
        int progress = -1;

        String contextText = applicationName + ": ";
        switch (noteId) {
            case PROGRESS_NOTIFICATION:
                progress = getDownloadProgress(asset);
                contextText += "Downloading...";
                break;
            case COMPLETED_NOTIFICATION:
                progress = 100;
                contextText += "Download complete";
                break;
            case STOPPED_NOTIFICATION:
                contextText += "Stopped downloads";
                break;
            case PAUSED_NOTIFICATION:
                contextText += "Paused downloads";
                break;
            case RESTART_NOTIFICATION:
                contextText += "Checking for new episodes to download";
                break;
            case FAILED_NOTIFICATION:
                contextText += "Episode could not be downloaded";
                break;
            case BATTERY_THRESHOLD_NOTIFICATION:
                contextText += "Below battery threshold (20%), stopped downloads";
                break;
            case BLOCKED_STORAGE_NOTIFICATION:
                contextText += "Storage is full";
                break;
            default:
                break;
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification
        // and refreshes its intent each time. FLAG_IMMUTABLE satisfies the platform rule that
        // newer Android versions require an explicit mutability flag.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                createIntent(context), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The builder is created once and kept in a static field, so values set on it carry into
        // later notifications unless they are set again. For example, the progress bar is set or
        // cleared on every notification.
        if (compatNotificationBuilder == null) {
            synchronized (this) {
                // Replaces whatever channel setChannel stored earlier. The channel is created with
                // low importance and no lights or vibration, so progress updates stay quiet.
                notificationChannel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setDescription(channelDescription);
                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Without a NotificationManager the channel is not registered, but the builder is
                // still created with its ID.
                if (notificationManager != null) notificationManager.createNotificationChannel(notificationChannel);
                compatNotificationBuilder = new NotificationCompat.Builder(context, channelID);
            }
        }

        NotificationCompat.Builder builder = compatNotificationBuilder
                .setTicker(applicationName)
                .setSmallIcon(R.drawable.small_logo)
                .setContentTitle(contextText)
                .setContentIntent(contentIntent)
                .setColor(context.getColor(android.R.color.holo_blue_bright))
                .setContentText("");

        if (progress >= 0) {
            // For example, progress 25 draws a determinate bar at 25 of 100. The else branch's max
            // of 0 removes the bar left on the shared builder.
            builder.setProgress(100, progress, false);
        } else {
            builder.setProgress(0, 0, false);
        }

        // Ongoing keeps the notification from being swiped away while the service runs; the
        // timestamp is refreshed on every build.
        return builder.setWhen(System.currentTimeMillis())
                .setOngoing(true).build();
    }

    /**
     * Returns a whole percent; a null asset gives 0. For example, expected size 0, content length
     * 50,000,000 and current size 12,500,000 give 25. When both sizes are zero, 0 is returned.
     */
    static int getDownloadProgress(IAsset asset) {
        if (asset == null) {
            return 0;
        } else {
            double content = asset.getExpectedSize();

            //if no expected size is known, fall back to the content length
            if (content <= .0001)
                content = asset.getContentLength();
            // Treats zero, and any negative or near-zero size, as unknown after both sources are
            // tried.
            if (content <= .0001)
                return 0;

            double current = asset.getCurrentSize();
            // The cast truncates, so 99.9% gives 99. A current size above the total gives a value
            // over 100.
            return (int) (current / content * 100);
        }
    }

    static Intent createIntent(final Context context) {
        // The package name passed as the action here is replaced at 277, so only the component,
        // data and flags from this constructor remain.
        Intent i = new Intent(context.getPackageName());
        i.setComponent(new ComponentName(context.getPackageName(), MainActivity.class.getName()));
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity at the top of its task instead
        // of stacking a new one.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_FROM_BACKGROUND);

        // Using deep link to app to my-library/downloads here
        Uri downloadLink = Uri.parse("evlato://my-library/downloads");

        // The deep-link URI is what tells MainActivity to open the downloads screen when the
        // notification is tapped.
        i.setData(downloadLink);
        i.setAction(Intent.ACTION_VIEW);
        return i;
    }
}
