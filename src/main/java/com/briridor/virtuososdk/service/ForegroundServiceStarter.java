package com.briridor.virtuososdk.service;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.utility.CommonUtil;

/**
 * This class is responsible for starting the service and logging any failures related to it.
 */
class ForegroundServiceStarter {

    private final VirtuosoForegroundServiceHandler handler;

    /**
     * The handler supplies the notification extra and the Handler used to post the failure
     * broadcast. The starter keeps no other state.
     */
    public ForegroundServiceStarter(VirtuosoForegroundServiceHandler handler) {
        this.handler = handler;
    }

    /**
     * Starts the service in the foreground context, using specified intent and providing the notification
     *
     * @param context      The applications context.
     * @param intent       the intent to be used
     * @param notification the notification, which will be posted
     * @return true if the service start was requested, false otherwise
     */
    public boolean startForeground(final Context context, final Intent intent, final Notification notification) {
        try {
            // Overwrites any component the caller set, so the intent always targets
            // VirtuosoService in the caller's own package.
            final ComponentName component = new ComponentName(context.getPackageName(), VirtuosoService.class.getName());
            intent.setComponent(component);
            // The extra is written before the null check, so the intent is changed even when no
            // start follows.
            handler.putNotificationExtra(notification, intent);
            boolean backgroundAllowed = false;
            // A null notification never reaches startForegroundService. The request is logged and
            // the method returns false without starting anything.
            if (notification != null) {
                if (Logger.shouldLog(4)) {
                    Logger.i("Start foreground service");
                }
                context.startForegroundService(intent);
                if (Logger.shouldLog(4)) {
                    Logger.i("ComponentName:PackageName= %s , ComponentName:toString= %s ", component.getPackageName(), component.toString() );
                }
                backgroundAllowed = true;
            } else {
                Logger.e("Not starting service upon request. Notification null: " + (notification == null) + ". Please check service starter implementation.");
            }
            return backgroundAllowed;

        } catch (SecurityException e) {
            Logger.e("Download service could not be started due to security exception. Downloads will not progress", e);
            //Lets try to post a message back to the client via broadcast. Send a delayed one passing the failure reason
            final String failureReason = e.getLocalizedMessage();
            try {
                // The Handler is created on the main looper the first time it is needed. It is
                // kept on the handler object for later failures.
                if (handler.handler == null) {
                    handler.handler = new Handler(Looper.getMainLooper());
                }
                // The failure broadcast is sent 1000 ms later, not immediately. The method still
                // returns false right away, and any error while scheduling it is ignored.
                this.handler.handler.postDelayed(new Runnable() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void run() {
                        String virtuosoAuthority = CommonUtil.getAuthority(context);
                        Bundle bundle = new Bundle();
                        bundle.putString("failure_reason", failureReason);
                        com.briridor.common.utility.CommonUtil.Broadcasts.sendBroadcast(virtuosoAuthority + ".virtuoso.intent.action.SEVICE_STARTUP_FAILED", bundle, VirtuosoContentBox.ClientMessageReceiver.class);
                    }
                }, 1000);
            } catch (Exception e2) {
                //Not interested in this failure
            }
        } catch (ForegroundServiceStartNotAllowedException e) {
            // This case is only logged as a warning; no failure broadcast is sent.
            Logger.w("Foreground service start not allowed on requested intent: " + intent.getAction() + " error: " + e.getMessage());
            return false;
        }
        return false;
    }
}
