/*
 * A broadcast receiver base class that apps subclass to start VirtuosoService on boot, package
 * replacement, restart requests, or calls from inside the SDK. Each path ends in
 * startServiceGuarded, which lets only one start run at a time through a shared atomic flag. It
 * starts the service in the foreground when the app is in the foreground or the SDK itself asked;
 * otherwise it schedules WorkManager tasks. internalStartService creates the app's subclass by
 * reflection, and subclasses supply the notification through getForegroundServiceNotification.
 */
package com.briridor.virtuososdk.service;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.internal.impl.workmanager.WorkManagerTaskScheduler;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.TestServiceUtils;

import java.lang.reflect.Constructor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This is an abstract class designed for use within custom application code as a receiver that
 * starts the service.
 * <p>
 * It waits for key events such as device boot completing or a service restart request and
 * responds to them by starting the service, either in the foreground or by scheduling work.
 * <p>
 * The app's subclass is instantiated via reflection when the SDK itself needs to start the service.
 */
abstract public class VirtuosoServiceStarter extends VirtuosoForegroundServiceHandler {

    /**
     * Shared by every instance in the process; a start that overlaps another is skipped rather
     * than queued.
     */
    private static final AtomicBoolean startInProgress = new AtomicBoolean(false);

    /**
     * Starts the service when a UI based entry point to the SDK is used.
     * @param ctx - app context
     */
    private void startUiService(Context ctx) {
        // The true flag marks this as an SDK-created start, which allows a foreground start even
        // when the app is in the background.
        Intent intent = new Intent();
        intent.setAction("virtuososdk.intent.action.START_VIRTUOSO_SERVICE_UI");
        startServiceGuarded(ctx,intent,true);
    }

    /**
     * A missing current authority always matches; a missing passed authority with a known current
     * one never does. For example "a.b" against "a.b" matches, and "a.b" against null does not.
     */
    private boolean authoritiesMatch(Context ctx, Intent intent) {
        String current = CommonUtil.getAuthority(ctx);
        String passed = intent.getStringExtra("virtuoso.intent.extra.AUTHORITY");
        boolean match = false;
        if(current != null && passed != null)
            match = current.contentEquals(passed);
        else if(current == null)
            match = true;
        if(Logger.shouldLog(Log.VERBOSE))
            {
            Logger.v("ServiceStarter(): authorities ok: "+match);
            }
        return match;
    }

    private void startServiceFromReceiver(Context ctx, Intent i) {
        startServiceGuarded(ctx,i,false);
    }

    public static void internalStartService(final Context ctx) {
        //Start service called directly from SDK.
        CommonUtil.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Class c = CommonUtil.appsServiceStarterClass(ctx);
                    // The first declared constructor is called with no arguments, so if it needs
                    // arguments newInstance throws and the catch below logs the error.
                    Constructor<?> constructor = c.getDeclaredConstructors()[0];
                    constructor.setAccessible(true);
                    Object obj = constructor.newInstance((Object[])null);
                    if(obj instanceof VirtuosoServiceStarter)
                        ((VirtuosoServiceStarter)obj).startUiService(ctx);
                    else
                        Logger.e("Could not start service: App Service Starter declared of wrong type");
                }
                catch(Exception ex) {
                    Logger.e("Could not start service: "+ex.getMessage()+"\nStack: "+ Log.getStackTraceString(ex));
                }
            }
        });
    }

	@Override
    public void handleReceivedIntent(final Context ctx, final Intent i) {
        if(Logger.shouldLog(Log.INFO))
            {
            Logger.i("ServiceStarter(): Default handleReceivedIntent(Context,Intent) called.");
            }
    }

	/**
	 * Listens for action intents such as INTENT_BOOT and starts the service for boot and restart requests.
	 */
	@Override
    protected void internalHandleReceivedIntent(final Context ctx, final Intent i) 
    {
        String action = null;
        if(Logger.shouldLog(Log.INFO))
            {
            Logger.i("onReceive: " + i);
            }

        if ((action = i.getAction()) == null)
        	return;
		// Each boot-like action or package replacement is turned into one ACTION_BOOT_COMPLETED
		// intent, so the boot check in startServiceGuarded matches all of them.
		if (action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals("android.intent.action.LOCKED_BOOT_COMPLETED") ||
                action.equals("android.intent.action.QUICKBOOT_POWERON") || action.equals("com.htc.intent.action.QUICKBOOT_POWERON") || action.equals(Intent.ACTION_MY_PACKAGE_REPLACED))
   		{
   			if (Logger.shouldLog(Log.INFO))
   			{
   				Logger.i("ServiceStarter(): INTENT_BOOT");
   			}

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_BOOT_COMPLETED);
            startServiceGuarded(ctx,intent, false);

    		if (Logger.shouldLog(Log.INFO))
    		{
    			Logger.i("boot complete");
    		}
   		}
		//Covers private intent that is sent to force the service to run.
		else if (action.equals("virtuoso.intent.action.RESTART_SERVICE"))
		{
			if (Logger.shouldLog(Log.INFO))
			{
				Logger.i("ServiceStarter(): INTENT_DOWNLOAD_UPDATE");
			}
            // A restart is acted on only when the sender's authority matches this app's authority.
            boolean intentAuthMatches = authoritiesMatch(ctx,i);
            if(intentAuthMatches) {
                Intent restartIntent = new Intent();
                restartIntent.setAction(Common.START_VIRTUOSO_SERVICE);
                startServiceFromReceiver(ctx,restartIntent);
            }
		}
		else {
            if (Logger.shouldLog(Log.INFO)) {
                Logger.i("ServiceStarter(): Uknown Intent Action: " + action);
            }
        }
	}

    /**
     * The foreground attempt is skipped in WorkManager test mode; if it does not succeed, the work
     * is scheduled through WorkManager instead.
     */
    private void startServiceGuarded(Context ctx, Intent i, boolean fromSDKCreation) {
        if(startInProgress.compareAndSet(false, true)) {
            try {
                // No reason intent is passed, so the subclass builds its default notification.
                Notification n = this.getForegroundServiceNotification(ctx,null);
                boolean started = false;

                // The base implementation returns null, so this block only runs when a subclass
                // overrides the deprecated getter.
                Class c = this.getForegroundServiceNotificationProvider();
                if(c != null) {
                    addForegroundNotificationClassToIntent(i,c);
                }

                if(!TestServiceUtils.testWorkmanagerMode()) {

                    // A background boot intent gets no foreground attempt and only logs, leaving
                    // started false so the WorkManager path runs.
                    if(!CommonUtil.appIsInBackground(ctx)) {
                        Logger.d("App reported to be in foreground, attempting to start foreground service");
                        started = launchForegroundService(ctx, i, n);
                    }
                    else if(fromSDKCreation) {
                        Logger.d("Startup called from within SDK creation, attempting to start foreground service");
                        started = launchForegroundService(ctx, i, n);
                    }
                    else {
                        if (i.getAction() != null && i.getAction().contains(Intent.ACTION_BOOT_COMPLETED)) {
                            Logger.d("Received boot or package replaced intent, cannot start foreground service");
                        }
                    }
                }
                else {
                    Logger.i("SDK running in workmanager test mode");
                }

                if (!started) {
                    WorkManagerTaskScheduler taskScheduler = new WorkManagerTaskScheduler();
                    // Startup workers are scheduled only for boot intents, but the download check
                    // is scheduled on every fallback.
                    if (i.getAction() != null && i.getAction().contains(Intent.ACTION_BOOT_COMPLETED)) {
                        taskScheduler.scheduleStartupWorkers();
                    }
                    taskScheduler.scheduleDownloadIfRequired();
                }

            }
            finally {
                // If the flag was already false here, something else cleared it during this start,
                // which is only logged.
                if(!startInProgress.getAndSet(false))
                    {
                    Logger.w("startup entry protection sync issue, cleared false protection");
                    }
            }
        }
        else {
            if(Logger.shouldLog(Log.DEBUG))
                Logger.d("Skipping startService - already running");
        }
    }

}
