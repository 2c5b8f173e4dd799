package com.briridor.virtuososdk.service;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.client.IForegroundNotificationProvider;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.utility.CommonUtil;

/**
 * Base receiver for the app's foreground-service handlers. Notification-update broadcasts are
 * handled here in place. Every other action goes to internalHandleReceivedIntent through
 * CommonUtil.post and to handleReceivedIntent directly within onReceive.
 */
public abstract class VirtuosoForegroundServiceHandler extends BroadcastReceiver {

    /**
     * Created lazily on the main looper, and only when a start fails with a SecurityException.
     */
    Handler handler = null;

    VirtuosoForegroundServiceHandler() {}

    /**
     * Read the notification stored in the intent for starting the service in the foreground.
     * @param intent Intent holding the notification. May be null.
     * @return The notification, or null if there is no intent.
     */
    static Notification getNotificationExtra(Intent intent) {
        if(intent == null) {
            return null;
        }
        // This key must match the one written by the default putNotificationExtra.
        return (Notification) intent.getParcelableExtra("com.briridor.virtuoso.ForegroundNotice");
    }

    /**
     * @deprecated  This method no longer returns a valid value.  It is no longer used to provide a
     *              concrete class that can provide a notification for the foreground service.  The returning
     *              of a valid value has been replaced by the ability to provide a notification directly via
     *              the getForegroundServiceNotification method.
     */
    @Deprecated
    public Class getForegroundServiceNotificationProvider() {
        Logger.w("getForegroundServiceNotificationProvider is deprecated. It no longer returns a valid value.");
        return null;
    }

    protected abstract void handleReceivedIntent(final Context context, final Intent intent);

    protected abstract void internalHandleReceivedIntent(final Context context, final Intent intent);

    /**
     * Method to provide a notification that will be used during service operation if the service is
     * required to run in the foreground.
     * @param context The current context
     * @param reason  An optional param that can be used to pass information about the current context to the service.
     *                This could be for example download progress or a failure message.
     * @return The notification that will be used as part of foreground operation.
     */
    public abstract Notification getForegroundServiceNotification(Context context, Intent reason);

    /**
     * Update the foreground service notification for the provided handler class.
     *
     * @param c - The class to direct notification update to. It may be that the main app has multiple
     *          handlers and it needs to update them all. The notification returned by getForegroundServiceNotification()
     *          may be different for each so each needs to be told to regenerate it and then updated.
     * @param reason An optional param that can be used to pass information about the current context to the receiving class.
     */
    protected static void updateNotification(final Context context, final Intent reason, final Class<? extends VirtuosoForegroundServiceHandler> c) {
        // Sent explicitly to class c, so only that handler rebuilds its notification. Its
        // onReceive reads the reason back from the same extra key.
        Intent intent = new Intent("virtuoso.intent.action.SERVICE_NOTIFICATION_UPDATE");
        intent.setComponent(new ComponentName(context,c));
        intent.putExtra("com.briridor.virtuoso.ForegroundNotificationReason",reason);
        context.sendBroadcast(intent);
    }

    /**
     * Check param c for expected interface and if found add its canonical name to the intent as the
     * foreground notification class extra.
     * @param i Intent to be updated
     * @param c Provider class to add. C should implement IForegroundNotificationProvider
     */
    protected void addForegroundNotificationClassToIntent(Intent i, Class c) {
        // Classes that do not implement the interface are logged and left out of the intent. So
        // are classes with no canonical name, such as anonymous or local classes.
        if(IForegroundNotificationProvider.class.isAssignableFrom(c)) {
            String name = c.getCanonicalName();
            if(name != null) {
                i.putExtra("com.briridor.virtuoso.ForegroundNotificationClass",name);
            } else {
                Logger.w("Class provided as notification provider does not provide a java canonical name");
            }
        } else {
            Logger.w("Class provided as notification provider does not implement IForegroundNotificationProvider");
        }
    }

    /**
     * Default accepts every remote update request; a subclass can return false to ignore them.
     */
    public boolean shouldRemoteUpdateNotification(Context context, Intent intent) {
        return true;
    }

    private void updateServiceNotification(Context context, Intent reason) {
        if(Logger.shouldLog(Log.INFO)) {
            Logger.i("updating service notification");
        }
        if(reason != null) {
            // The reason intent may carry SDK parcelables. The SDK class loader lets its extras be
            // read inside getForegroundServiceNotification.
            reason.setExtrasClassLoader(VirtuosoServiceStarter.class.getClassLoader());
        }
        Notification n = getForegroundServiceNotification(context,reason);
        Intent intent = new Intent(context, VirtuosoService.ServiceMessageReceiver.class);
        intent.setAction("virtuoso.intent.action.SERVICE_NOTIFICATION_UPDATE");
        // When the subclass returns no notification, no update broadcast is sent.
        if(n != null) {
            putNotificationExtra(n, intent);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Allows override in case specific class operation requires different key. Default uses the
     * foreground notice extra key.
     * @param notification Notification to put into intent for start
     * @param intent Intent for starting
     */
    void putNotificationExtra(Notification notification, Intent intent) {
        intent.putExtra("com.briridor.virtuoso.ForegroundNotice", notification);
    }

    /**
     * Allows override in case specific class operation requires different flavour of forground service launch. Default uses ForegroundServiceStarter.
     * @param ctx Current context
     * @param i Intent used to start the service
     * @param n Notification to use for operation
     * @return true if launch succeeded.
     */
    boolean launchForegroundService(final Context ctx, final Intent i, final Notification n) {
        ForegroundServiceStarter fss = new ForegroundServiceStarter(this);
        return fss.startForeground(ctx, i, n);
    }

    /**
     * Wrapper for startForegroundService(Intent) that adds the appropriate class name for the service
     * being started and adds a notification if supplied.
     * @param ctx    Current context
     * @param intent Intent used to start service
     * @param n      Notification to present via the OS.  The service is not started without it.
     * @return       Whether the service was able to be started.
     */
    boolean startForegroundService(final Context ctx, final Intent intent, final Notification n) {
        // Always targets VirtuosoService in this app's package, whatever component the intent had.
        // The service is started only with a notification, because a foreground service must post
        // one soon after it starts. Returns true once the start call returns without throwing.
        try {
            ComponentName cn = new ComponentName(ctx.getPackageName(), VirtuosoService.class.getName());
            intent.setComponent(cn);
            boolean started = false;
            putNotificationExtra(n,intent);
            if(n != null) {
            	if(Logger.shouldLog(Log.INFO))
            	{
                Logger.i("Start foreground service");
            	}
                ctx.startForegroundService(intent);
                
            	if(Logger.shouldLog(Log.INFO))
            	{
                Logger.i("ComponentName:PackageName= %s , ComponentName:toString= %s ",cn.getPackageName(), cn.toString());
            	}
                started = true;
            }
            else {
                Logger.e("Not starting service upon request. Notification null: " + (n == null)  + ". Please check service starter implementation.");
            }
            return started;
        }
        catch(SecurityException ex) {
            Logger.e("Download service could not be started due to security exception. Downloads will not progress", ex);
            final String failureReason = ex.getLocalizedMessage();
            try {
                if(handler == null) {
                    this.handler = new Handler(Looper.getMainLooper());
                }
                this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String authority = CommonUtil.getAuthority(ctx);
                        Bundle b = new Bundle();
                        b.putString("failure_reason", failureReason);
                        com.briridor.common.utility.CommonUtil.Broadcasts.sendBroadcast(authority + ".virtuoso.intent.action.SEVICE_STARTUP_FAILED", b, VirtuosoContentBox.ClientMessageReceiver.class);
                    }
                }, 1000);
            }
            catch(Exception ex2) {
                // no op
            }
            return false;
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = null;
        final VirtuosoForegroundServiceHandler me = this;
        // Intents without an action are ignored.
        if((action = intent.getAction()) == null)
            return;
        if(action.equals("virtuoso.intent.action.SERVICE_NOTIFICATION_UPDATE")) {
            // The reason arrives as a nested Intent under the key set by updateNotification.
            Intent extraIntent = intent.getParcelableExtra("com.briridor.virtuoso.ForegroundNotificationReason");
            if(shouldRemoteUpdateNotification(context,intent))
                updateServiceNotification(context, extraIntent);
            return;
        }
        CommonUtil.post(new Runnable() {
            @Override
            public void run() {
                me.internalHandleReceivedIntent(context, intent);
            }
        });
        handleReceivedIntent(context, intent);
    }

}
