/*
 * Client side of the download SDK: the constructor injects dependencies and checks the app
 * authority from the manifest. It also starts the common components and the background service,
 * and reconciles stored feature flags with the manifest. Engine events arrive as broadcasts whose
 * action is the app authority plus a suffix; ClientMessageReceivedHandler strips the authority and
 * fans each event out to the queue, engine, backplane or startup observer lists, which have
 * separate locks. onResume registers the receiver, the queue content observer and the battery and
 * connectivity monitors. onPause undoes all of it and also clears every observer list, so callers
 * must add observers again after each pause. Startup observers receive ready() once both common
 * startup and the service-started broadcast have been recorded, while the status helpers and
 * startupWithBackplane read and write the shared settings, registry and backplane objects.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.briridor.common.CommonFunctions;
import com.briridor.common.R;
import com.briridor.common.comms.ServerComms;
import com.briridor.common.internal.interfaces.CommonStartupObserver;
import com.briridor.common.internal.interfaces.IPushTokenManager;
import com.briridor.common.internal.interfaces.IVirtuosoClock;
import com.briridor.common.internal.monitor.ExternalStorageInfo;
import com.briridor.common.net.security.VSClientExtension;
import com.briridor.common.net.security.client.IKeyStore;
import com.briridor.common.repository.interfaces.IEventRepository;
import com.briridor.common.utility.DeviceUidUtils;
import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.backplane.ScheduledRequestWorker;
import com.briridor.virtuososdk.client.BackplaneException;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IAssetManager;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.INetworkCapabilities;
import com.briridor.virtuososdk.client.IPushRegistrationObserver;
import com.briridor.virtuososdk.client.IServer;
import com.briridor.virtuososdk.client.IService;
import com.briridor.virtuososdk.client.ISettings;
import com.briridor.virtuososdk.client.Observers;
import com.briridor.virtuososdk.client.Observers.IBackplaneObserver;
import com.briridor.virtuososdk.client.Observers.IConnectivityObserver;
import com.briridor.virtuososdk.client.Observers.IEngineObserver;
import com.briridor.virtuososdk.client.Observers.IObserver;
import com.briridor.virtuososdk.client.Observers.IQueueObserver;
import com.briridor.virtuososdk.client.Observers.IStartupObserver;
import com.briridor.virtuososdk.dagger.VirtuosoContextComponent;
import com.briridor.virtuososdk.internal.impl.AssetSettingsImpl;
import com.briridor.virtuososdk.internal.impl.BroadcastReceiverMessageHandler;
import com.briridor.virtuososdk.internal.impl.CommonSettingsImpl;
import com.briridor.virtuososdk.internal.impl.LicenseManagerFactoryImpl;
import com.briridor.virtuososdk.internal.impl.workmanager.WorkManagerTaskScheduler;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalQueue;
import com.briridor.virtuososdk.internal.interfaces.IInternalServerSettings;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.monitor.BatteryMonitor;
import com.briridor.virtuososdk.monitor.IBatteryMonitor;
import com.briridor.virtuososdk.monitor.IConnectivityMonitor;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.service.VirtuosoServiceStarter;
import com.briridor.virtuososdk.utility.ClientStorageInfo;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.MultiDeleteHelper;

import java.security.KeyStoreException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Several fields are static: the application context, engine status, proxy service and
 * proxy-supported flag. Every instance of this class therefore reads and writes the same values,
 * and constructing an instance overwrites the static application context.
 */
@SuppressWarnings("deprecation")
public class VirtuosoContentBox {

    /**
     * Sources which report progress towards startup completion
     */
    private enum observeStartupFunction {
        /**
         * CHECK only asks whether startup is already complete and records nothing, so it can
         * trigger ready() only after COMMON and SERVICE have both been recorded.
         */
        CHECK,
        /**
         * Reported at the end of the common components' startup callback in the constructor, after
         * the registry and feature flag work there.
         */
        COMMON,
        /**
         * Reported when ClientMessageReceivedHandler receives the VIRTUOSO_SERVICE_STARTED action.
         */
        SERVICE
    }

    /**
     * Private implementation of the content observer for the download queue
     */
    private class VirtuosoQueueContentObserver extends ContentObserver {

        /**
         * ctor
         * @param handler
         */
        VirtuosoQueueContentObserver(Handler handler) {
            // The handler passed in is built on the main looper in the constructor, so onChange,
            // and with it engineUpdatedQueue, runs on the main thread.
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Routes the one-argument callback to the Uri overload so both forms notify queue
            // observers the same way.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {

            // Taken so this notification pass is ordered with addQueueObserver,
            // removeQueueObserver and the clear in onPause, which use the same lock.
            synchronized (iQueueLock) {

                // Every queue observer gets a bare change notice without the Uri, so observers
                // must query the queue themselves to learn what changed.
                for (IQueueObserver i : iQueueObservers) {
                    i.engineUpdatedQueue();
                }
            }

        }

        /**
         * register this content observer
         */
        void register() {
            // Watches the queue's observer Uri with notifyForDescendants set to true, so changes
            // to any Uri below it also reach onChange. mAssetManager must already be injected,
            // which the constructor does before onResume can call this.
            iApplicationContext.getContentResolver().registerContentObserver(((IInternalQueue) mAssetManager.getQueue()).CONTENT_Q_OBS_URI(), true, this);
        }

        /**
         * unregister this content observer
         */
        void unregister() {
            // Called from unregisterApiReceiver during onPause, which catches and logs any
            // exception raised here.
            iApplicationContext.getContentResolver().unregisterContentObserver(this);
        }
    }

    /**
     * Private client message receiver used to receive messages from the engine
     */
    final private class ClientMessageReceivedHandler extends BroadcastReceiverMessageHandler.BaseBroadcastHandler {
        /**
         * Authority plus a trailing dot. Most actions are registered with this prefix and stripped
         * by its length.
         */
        final String mActionPrefix;
        /**
         * Kept separately because download notification and proxy-port actions are registered as
         * authority + ".SUFFIX" and stripped by the authority length, so their keys keep the
         * leading dot.
         */
        final String mAuthority;

        ClientMessageReceivedHandler(String authority) {
            // iApplicationContext is static and has already been set by the constructor before
            // this handler is created.
            super(iApplicationContext, VirtuosoContentBox.ClientMessageReceiver.class);
            mActionPrefix = authority + ".";
            mAuthority = authority;
        }

        @Override
        public void handleMessage(@NonNull Context context, Intent intent) {

            // Broadcasts with no intent or an empty action carry nothing to dispatch, so they are
            // dropped with a debug log.
            if (intent == null || TextUtils.isEmpty(intent.getAction())) {
                if (Logger.shouldLog(3)) Logger.d(ClientMessageReceivedHandler.class.getName(), "no action");
                return;
            }

            final String action = intent.getAction();

            // Only actions that begin with this app's authority and a dot are handled. Both
            // registration styles in registerApiReceiver pass this check, since authority +
            // ".NOTIFICATION_X" also starts with authority + ".".
            if (!action.startsWith(mActionPrefix)) {
                Logger.e(ClientMessageReceivedHandler.class.getName(), "invalid broadcast received");
                return;
            }

            // An empty Bundle replaces missing extras so the lookups below return their defaults
            // (0, false or null) instead of failing.
            Bundle b = intent.getExtras();
            if (b == null)
                b = new Bundle();

            String pendingIntent;
            // Shared between branches: it holds the download stop reason for notification actions
            // and is reused for the engine status value in ENGINE_STATUS_UPDATE.
            int status = 0;

            boolean hasStopReason = false;
            Bundle extras = b;

            // These actions are cut at the authority length and keep their leading dot. For
            // authority "a.b", "a.b.NOTIFICATION_DOWNLOAD_START" becomes
            // ".NOTIFICATION_DOWNLOAD_START", which is the key matched further down.
            if(action.endsWith(".NOTIFICATION_DOWNLOAD_COMPLETE") || action.endsWith(".NOTIFICATION_DOWNLOAD_START") || action.endsWith(".NOTIFICATION_DOWNLOAD_UPDATE") || action.endsWith(".NOTIFICATION_DOWNLOAD_STOPPED")
                || action.endsWith(".NOTIFICATION_DOWNLOADS_PAUSED") || action.endsWith(".NOTIFICATION_MANIFEST_PARSE_FAILED") || action.endsWith(".PROXY_PORT_UPDATE"))
            {
                // The stop reason is read for every action in this group but only the
                // NOTIFICATION_DOWNLOAD_STOPPED branch uses it. hasStopReason tells an absent key
                // apart from a reason of 0.
                if(extras.containsKey("notification_download_stop_reason"))
                {
                    status = extras.getInt("notification_download_stop_reason");
                    hasStopReason = true;
                }
                pendingIntent = action.substring(mAuthority.length());
            }
            else
            {
                // Other actions are cut after the prefix, so
                // "a.b.virtuoso.intent.action.SETTING_CHANGED" becomes
                // "virtuoso.intent.action.SETTING_CHANGED". The service-started action is
                // registered with an extra dot and so keeps ".action.VIRTUOSO_SERVICE_STARTED"
                // after the cut.
                pendingIntent = action.substring(mActionPrefix.length());
            }

            // Check which request we're responding to
            if (pendingIntent.equals("virtuoso.intent.action.SETTING_CHANGED")) {
                // The flags extra defaults to 0 when absent, and a zero or negative value notifies
                // no engine observer.
                int settingsChanged = extras.getInt("flags");
                if (settingsChanged > 0) {
                    synchronized (iEngineLock) {
                        for (Observers.IEngineObserver i : iEngineObservers) {
                            i.settingChanged(settingsChanged);
                        }
                    }
                }
            } else if (pendingIntent.equals("virtuoso.intent.action.SETTINGS_ERROR")) {
                // The same flag rule as SETTING_CHANGED applies: only a positive flags value
                // reaches settingsError.
                int settingsChanged = extras.getInt("flags");
                if (settingsChanged > 0) {
                    synchronized (iEngineLock) {
                        for (Observers.IEngineObserver i : iEngineObservers) {
                            i.settingsError(settingsChanged);
                        }
                    }
                }
            } else if (pendingIntent.equals("virtuoso.intent.action.DESTINATION_PATH_CHANGED")) {
                // Re-reads the base destination path from the registry and drops the cached
                // keystore. The next keyStore() call then builds a new VSClientExtension from the
                // current registry values.
                String path = iRegistry.GetRegistryBaseDestinationPath(iApplicationContext, iSettings);
                if (Logger.shouldLog(3)) Logger.d("Base Destination Path set to " + path);
                mVirtuosoSecurity = null;
            }  else if (pendingIntent.equals("virtuoso.intent.action.BACKPLANE_UPDATED")) {
                int updates = extras.getInt("flags");
                if (updates > 0) {
                    boolean shouldInformEngineObservers = false;

                    // The OR of bits 0x01 through 0x80 is 0xFF, so observers are told only when at
                    // least one of the low eight bits is set. For example, flags 0x100 alone is
                    // positive but notifies nobody, while 0x104 notifies.
                    final int match = 0x01 | 0x02 | 0x04 | 0x08 | 0x10 | 0x20 | 0x40 | 0x80;

                    if ((updates & match) > 0) {
                        shouldInformEngineObservers = true;
                    }

                    if (shouldInformEngineObservers) {
                        synchronized (iEngineLock) {
                            for (Observers.IEngineObserver i : iEngineObservers) {
                                // Observers receive the full flags value, including any bits above
                                // 0xFF.
                                i.backplaneSettingChanged(extras.getInt("flags"));
                            }
                        }
                    }
                }
            }  else if (pendingIntent.equals("virtuoso.intent.action.ASSET_DELETED")) {
                synchronized (iEngineLock) {
                    String assetIdString = extras.getString("assetId");
                    String multideleteID = extras.getString("uuid");
                    // The uuid extra is checked against pending multi-delete batches. The outcome
                    // decides whether observers hear about a whole batch or a single asset.
                    MultiDeleteHelper.AssetIdCheckResult assetIdCheckResult =  MultiDeleteHelper.checkAssetUuidForMultiDelete(context,multideleteID);
                    switch ( assetIdCheckResult.status) {
                        // When the batch has finished, observers get the batch tag and a null
                        // asset id, so one callback covers the whole batch.
                        case MULTIDELETE_COMPLETE:
                            for (Observers.IEngineObserver i : iEngineObservers) {
                                i.assetDeleted(assetIdCheckResult.multiDeteteTag,null);
                            }
                            break;
                        // Outside any multi-delete, observers get the uuid and the asset id of the
                        // single deleted asset.
                        case NO_PENDING_MULTIDELETES:
                        case ASSET_ID_NOT_MULTIDELETE:
                            for (Observers.IEngineObserver i : iEngineObservers) {
                                i.assetDeleted(multideleteID,assetIdString);
                            }
                            break;
                        // Any other check status produces no callback for this broadcast.
                        default:
                            break;
                    }
                }
            } else if (pendingIntent.equals("virtuoso.intent.action.ASSET_EXPIRED")) {
                synchronized (iEngineLock) {
                    IIdentifier f = null;

                    // An integer _id extra is resolved through the asset manager; otherwise the
                    // asset is read as a parcelable from notification_file. If neither yields an
                    // asset, no observer is called.
                    if (extras.containsKey("_id")) {
                        f = mAssetManager.get(extras.getInt("_id"));
                    } else {
                        f = extras.getParcelable("notification_file");
                    }
                    if (f != null) {
                        for (Observers.IEngineObserver i : iEngineObservers) {
                            i.assetExpired(f);
                        }
                    }
                }
            } else if (pendingIntent.equals("virtuoso.intent.action.ASSET_LICENSE_UPDATE")) {
                    // Unlike ASSET_EXPIRED, the lookup here runs before iEngineLock is taken, and
                    // the lock is held only while observers are called.
                    IIdentifier f = null;
                    if (extras.containsKey("_id")) {
                        f = mAssetManager.get(extras.getInt("_id"));
                    } else {
                        f = extras.getParcelable("notification_file");
                    }

                    // did_fail defaults to false when absent, so a missing extra is reported as a
                    // successful license retrieval.
                    boolean didFail = extras.getBoolean("did_fail");

                    if (f != null) {
                        synchronized (iEngineLock) {
                            for (Observers.IEngineObserver i : iEngineObservers) {
                                // Each observer call is wrapped separately, so an exception from
                                // one observer is logged at debug level and the remaining
                                // observers are still told.
                                try {

                                    i.assetLicenseRetrieved(f, didFail);

                                } catch (Exception ex) {
                                    // insulate against bad user implementation of observer
                                    if (Logger.shouldLog(3)) Logger.d("Exception thrown in EngineObserver::assetLicenseRetrieved " + ex.getMessage());
                                }
                            }
                        }
                    }
            } else if (pendingIntent.equals(".NOTIFICATION_DOWNLOAD_COMPLETE")) {
                // The asset is null if the broadcast lacks notification_file, and it is passed to
                // observers as is.
                IAsset f = extras.getParcelable("notification_file");
                synchronized (iQueueLock) {
                    for (IQueueObserver i : iQueueObservers) {
                        i.engineCompletedDownloadingAsset(f);
                    }
                }
            } else if(pendingIntent.equals(".NOTIFICATION_DOWNLOAD_START")) {
                IAsset f = extras.getParcelable("notification_file");
                synchronized (iQueueLock) {
                    for (IQueueObserver i : iQueueObservers) {
                        i.engineStartedDownloadingAsset(f);
                    }
                }
            } else if(pendingIntent.equals(".NOTIFICATION_DOWNLOAD_STOPPED")) {
                IAsset f = extras.getParcelable("notification_file");
                // Observers are told of an error only when the asset and a stop reason are both
                // present and the reason is one of the listed codes. A stop with any other reason
                // is ignored here.
                if(f!=null && hasStopReason)
                {
                    // Thirteen listed reason codes count as errors. For instance, a reason of 8 or
                    // 27 notifies observers, while 7 or 0 does not.
                    boolean isStopped = (
                            status == 8 || status == 10 || status == 9
                                    || status == 6 || status == 12 || status == 14 ||
                                    status == 22 || status == 20 || status == 21
                                    || status == 19 || status == 24
                                    || status == 23 || status == 27);

                    if(isStopped)
                    {
                        synchronized (iQueueLock) {
                            for (IQueueObserver i : iQueueObservers) {
                                i.engineEncounteredErrorDownloadingAsset(f);
                            }
                        }
                    }
                }
            } else if(pendingIntent.equals(".NOTIFICATION_DOWNLOAD_UPDATE")) {
                IAsset f = extras.getParcelable("notification_file");
                synchronized (iQueueLock) {
                    for (IQueueObserver i : iQueueObservers) {
                        i.enginePerformedProgressUpdateDuringDownload(f);
                    }
                }
            }  else if(pendingIntent.equals(".NOTIFICATION_DOWNLOADS_PAUSED")) {
                // Paused downloads are only logged at verbose level; this action has no observer
                // callback.
                if (Logger.shouldLog(2)) Logger.v("Intent notification downloads paused");
            } else if(pendingIntent.equals(".NOTIFICATION_MANIFEST_PARSE_FAILED")) {
                // The extra here is a String rather than an asset, and a missing value suppresses
                // the callback.
                String f = extras.getString("notification_file",null);

                if (f != null) {
                    for (IQueueObserver i : iQueueObservers) {
                        i.engineEncounteredErrorParsingAsset(f);
                    }
                }
            }
            else if(pendingIntent.equals("virtuoso.intent.action.ENGINE_STATUS_UPDATE")) {
                // Without an engineStatus extra the broadcast is ignored and the stored status
                // stays unchanged.
                if (extras.containsKey("engineStatus")) {
                    status = extras.getInt("engineStatus");
                    if (Logger.shouldLog(3)) Logger.d("Received status " + status + " current Status " + mEngineStatus);
                    synchronized (iEngineLock) {
                        // mEngineStatus is static and starts at -1, so the first update differs
                        // from it. A repeat of the current status is logged as a warning, yet
                        // observers are still called with it.
                        if(mEngineStatus!=status) {
                            mEngineStatus = status;
                        } else {
                            Logger.w("!!!!Received status change for same state!!!!");
                        }
                        for (Observers.IEngineObserver i : iEngineObservers) {
                            if (Logger.shouldLog(3)) Logger.d("downloadEngineStatusDidChange sent to observer");
                            i.engineStatusChanged(mEngineStatus);
                        }
                    }
                }
            } else
                if (pendingIntent.equals("virtuoso.intent.action.BACKPLANE_SYNC_COMPLETE") ||
                        pendingIntent.equals("virtuoso.intent.action.DEVICE_UNREGISTRATION") ||
                        pendingIntent.equals("virtuoso.intent.action.BACKPLANE_VALIDATION_COMPLETE") ||
                        pendingIntent.equals("virtuoso.intent.action.BACKPLANE_DEVICE_NICKNAME_COMPLETE") ||
                        pendingIntent.equals("virtuoso.intent.action.BACKPLANE_DEVICE_ENABLE_DOWNLOAD_COMPLETE") ||
                        pendingIntent.equals("virtuoso.intent.action.ACTION_BACKPLANE_DEVICE_UNREGISTERED") ||
                        pendingIntent.equals("virtuoso.intent.action.DEVICE_REGISTRATION")) {

                    // failure_reason_code defaults to 0 when missing. It is translated only when
                    // did_fail is true, so a success always reports failureResponseCode 0.
                    int failureReason = extras.getInt("failure_reason_code");
                    int failureResponseCode = 0;
                    boolean didFail = extras.getBoolean("did_fail");

                    // Every action in this group reports through the same requestComplete
                    // callback, and backplane_callback_type is passed on so observers can tell the
                    // requests apart.
                    int callbackType = extras.getInt("backplane_callback_type");


                    // map the failure reason to something the user can compare to constants
                    if (didFail) {
                        failureResponseCode = CommonUtil.backplaneResponseCodeToResult(failureReason);
                    }
                    String message = extras.getString("failure_reason", null);

                    // Observers receive the callback type, the mapped code and the optional
                    // failure_reason text, which may be null.
                    synchronized (iBackplaneLock) {
                        for (Observers.IBackplaneObserver i : iBackplaneObservers) {
                            i.requestComplete(callbackType, failureResponseCode, message);
                        }
                    }

                    // Schedule the license verifier after a license failure on sync
                    if (pendingIntent.equals("virtuoso.intent.action.BACKPLANE_SYNC_COMPLETE") && failureReason == 5) {
                        // Only a sync completion whose raw failure reason is 5 schedules the
                        // license verifier. The separate license_failure_reason extra is what goes
                        // to the scheduler.
                        final int bpFailureReason = extras.getInt("license_failure_reason");
                        new WorkManagerTaskScheduler().scheduleLicenseVerifier(bpFailureReason);
                    }

            }
            else
                if (pendingIntent.equals("virtuoso.intent.action.REMOTE_KILL")) {

                // All observers get requestComplete with type 1 before any observer gets type 0.
                // Both calls carry a 0 code and no message.
                synchronized (iBackplaneLock) {
                    for (Observers.IBackplaneObserver i : iBackplaneObservers) {
                        i.requestComplete(1, 0, null);
                    }

                    for (Observers.IBackplaneObserver i : iBackplaneObservers) {
                        i.requestComplete(0, 0, null);
                    }
                }

            }  else if(pendingIntent.equals("virtuoso.intent.action.SEVICE_STARTUP_FAILED")) {
                // Resetting the start time to 0 makes the next onResume see more than 120000 ms
                // elapsed, so it starts the service again.
                lastStartedService = 0;
                // engineDidNotStart is sent only when a failure_reason extra is present; without
                // it, the failure only resets the start time.
                if(extras.containsKey("failure_reason")) {
                    String message = extras.getString("failure_reason");
                    synchronized (iEngineLock) {
                        for (Observers.IEngineObserver i : iEngineObservers) {
                            if (Logger.shouldLog(3)) Logger.d("engineDidNotStart sent to observer");
                            i.engineDidNotStart(message);
                        }
                    }
                }
            } else if(pendingIntent.equals(".action.VIRTUOSO_SERVICE_STARTED")) {
                // Records the service half of startup. Observers get ready() once the common half
                // has also been recorded.
                observeStartupComplete(observeStartupFunction.SERVICE);
            } else if (pendingIntent.equals(".PROXY_PORT_UPDATE")) {
                // The callback carries no port value; getProxyServiceBase returns the current
                // proxy base.
                synchronized (iEngineLock) {
                    for (Observers.IEngineObserver i : iEngineObservers) {
                        if (Logger.shouldLog(3)) Logger.d("proxy port changed sent to observer");
                        i.proxyPortUpdated();
                    }
                }
            } else {
                // Any action that passed the prefix check but matches no branch is logged with its
                // full action text and otherwise ignored.
                Logger.w(ClientMessageReceivedHandler.class.getName(), "Unhandled action " + mActionPrefix + pendingIntent);
            }

        }
    }

    /**
     * Virtuoso context component. Holds all scoped object instances owned by the sdk
     */
    VirtuosoContextComponent mVirtuosoContextComponent;

    /**
     * The events repository
     */
    @Inject IEventRepository iEventRepository;

    /**
     * The Virtuoso clock
     */
    @Inject IVirtuosoClock iClock;

    /**
     * Exposes access to the currently enforced system quotable storage space
     */
    @Inject ClientStorageInfo iClientStorageInfo;

    /**
     * The entity which is leveraged to queue/check status for asset downloads
     */
    @Inject IInternalAssetManager mAssetManager;

    /**
     * Manages sdk specific settings
     */
    @Inject IInternalSettings iSettings;

    /**
     * The backplane server
     */
    @Inject Server iBackplane;

    /**
     * Settings registry instance
     */
    @Inject
    IRegistryInstance iRegistry;

    /**
     * Battery monitor
     */
    @Inject IBatteryMonitor iBatteryMonitor;

    /**
     * Connectivity monitor
     */
    @Inject IConnectivityMonitor mConnectivityMonitor;

    /**
     * Client message receiver for engine intents
     */
    public final static class ClientMessageReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent is dropped here before the shared handler sees it.
            if (intent == null) {
                if (Logger.shouldLog(3)) Logger.d("received message, intent is null - returning");
                return;
            } else if (Logger.shouldLog(2)) {
                Logger.v("received message");
            }

            // goAsync keeps the broadcast alive after onReceive returns. Its PendingResult is
            // handed to the static ClientMessageHandler, with which registerApiReceiver registers
            // each instance's handler.
            ClientMessageHandler.onReceive(context, intent, this.goAsync());
        }
    }

    /**
     * Singleton handler
     */
    private final static BroadcastReceiverMessageHandler ClientMessageHandler = new BroadcastReceiverMessageHandler();

    /**
     * The HLS proxy service
     */
    private static HttpProxyServiceImpl HttpProxyService = null;

    /**
     * The application context
     */
    public static Context iApplicationContext = null;

    /**
     * App specific authority for app/sdk communication
     */
    @Inject @Named("AppAuthority") String iCurrentAuthority;

    /**
     * Content observer and broadcast receiver
     */
    private ClientMessageReceivedHandler iApiReceiver;

    /**
     * Keystore cache built on the first keyStore() call. It is set back to null when the
     * destination path changes so that it is rebuilt with the current registry path.
     */
    private VSClientExtension mVirtuosoSecurity = null;

    /**
     * Variable to keep track of the last engine state
     */
    private static int mEngineStatus = -1;

    /**
     * True when the integrated http proxy service is supported
     */
    private static boolean HlsProxyServiceSupported = false;

    /**
     * Lock used to synchronize access to backplane observers
     */
    private final Object iBackplaneLock = new Object();

    /**
     * Lock used to synchronize access to observers for engine status events
     */
    private final Object iEngineLock = new Object();

    /**
     * Lock used to synchronize access to observers for queue events
     */
    private final Object iQueueLock = new Object();

    /**
     *  Lock used to synchronize access to connectivity observers
     */
    private final Object iConnectivityLock = new Object();
    /**
     * Lock used to synchronize access to startup observers
     */
    private final Object iStartupObsLock = new Object();

    /**
     * Observer of download queue changes
     */
    private VirtuosoQueueContentObserver mQueueContentObserver;

    /**
     * The list of registered queue observers
     */
    private List<IQueueObserver> iQueueObservers = new CopyOnWriteArrayList<IQueueObserver>();

    /**
     * The list of registered engine observers
     */
    private List<IEngineObserver> iEngineObservers = new CopyOnWriteArrayList<IEngineObserver>();

    /**
     * The list of registered backplane observers
     */
    private List<IBackplaneObserver> iBackplaneObservers = new CopyOnWriteArrayList<IBackplaneObserver>();

    /**
     * The list of registered connectivity observers
     */
    private List<IConnectivityObserver> iConnectivityObservers = new CopyOnWriteArrayList<IConnectivityObserver>();

    /**
     * Startup observers waiting for ready(). The list is cleared after each ready() pass, so an
     * observer is told at most once per registration.
     */
    private List<IStartupObserver> iStartupObservers = new CopyOnWriteArrayList<IStartupObserver>();

    /**
     * Registered in onResume and removed in onPause. All three callbacks are empty; powerStatusOK
     * reads the battery monitor directly instead.
     */
    private BatteryMonitor.IBatteryObserver iBatteryObserver = new BatteryMonitor.IBatteryObserver() {
        @Override
        public void onBatteryLevelChanged(int level) {
            // no-op
        }

        @Override
        public void onPowerDisconnected() {
            // no-op
        }

        @Override
        public void onPowerConnected() {
           // no-op
        }
    };

    /**
     * Turns connectivity monitor updates into the 0/1/2 events that updateConnectivityObservers
     * understands, and keeps the clock's connected state current.
     */
    private IConnectivityMonitor.IOnConnectivityChangeObserver iConnectivityChangeObserver = new IConnectivityMonitor.IOnConnectivityChangeObserver() {

        // Starts as false, so the first CONNECTED update is reported as available (0), and a first
        // DISCONNECTED update as a capability change (2).
        private boolean previousStateConnected = false;

        @Override
        public void onConnectivityChange(IConnectivityMonitor.INetworkInfo info, boolean wasAppBackgrounded) {

            NetworkInfo.State nwkState = info.getState();

            // Only CONNECTED and DISCONNECTED states reach connectivity observers. Other states
            // skip them but still update the clock below.
            if (nwkState == NetworkInfo.State.CONNECTED || nwkState == NetworkInfo.State.DISCONNECTED) {

                int nwkType = info.getType();
                // At most one of the mobile, wifi and VPN flags is true for a given network type.
                // The last argument requires the network to be both connected and available.
                INetworkCapabilities networkCapabilities = new NetworkCapabilities(
                        nwkType == ConnectivityManager.TYPE_MOBILE,
                        nwkType == ConnectivityManager.TYPE_WIFI,
                        nwkType == ConnectivityManager.TYPE_VPN,
                        info.isConnected() && info.isAvailable());

                int onConnectionEvent = -1;

                // Repeated states become a capability change: CONNECTED after CONNECTED gives 2,
                // and DISCONNECTED after DISCONNECTED gives 2. A switch gives 0 (now connected) or
                // 1 (now lost) and updates the remembered state.
                if ((nwkState == NetworkInfo.State.CONNECTED && previousStateConnected) || (nwkState == NetworkInfo.State.DISCONNECTED && !previousStateConnected)) {
                    onConnectionEvent = 2;
                } else if (nwkState == NetworkInfo.State.CONNECTED) {
                    onConnectionEvent = 0;
                    previousStateConnected = true;
                } else {
                    previousStateConnected = false;
                    onConnectionEvent = 1;
                }

                updateConnectivityObservers(onConnectionEvent, networkCapabilities);
            }

            // The clock is marked connected only while the app is not backgrounded and the network
            // is available, whatever state was reported.
            iClock.setConnected(!wasAppBackgrounded && info.isAvailable());
        }
    };

    /**
     * The system broadcast receiver used to receive system broadcast alert
     */
    final static public class SystemBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context appContext, Intent intent) {
            // A null action is logged as an error and ignored.
            String action = intent.getAction();
            if (action == null) {
                Logger.e("VirtuosoService-SystemApiReceiver onReceive(): null action");
                return;
            }
            // initializeSDK is called with the application context first, so the dependency helper
            // used on the next line is set up even in this static receiver. The clock is then told
            // the time moved.
            if (action.equals(Intent.ACTION_TIME_CHANGED) || action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                if (Logger.shouldLog(3))
                    Logger.d("VirtuosoService-SystemApiReceiver got action [" + action + "]");
                CommonUtil.initializeSDK(appContext.getApplicationContext());
                CommonUtil.getDIAssetHelper().getClock().timeChanged();
            }
        }
    }

    /**
     * Constructs an instance of the VirtuosoContentBox object.
     *
     * @param c The application context
     */
    public VirtuosoContentBox(@NonNull Context c) {

        // Logs the version and build date from string resources at warning level through the
        // platform log, without the Logger level check used elsewhere.
        Log.w("cncsdk.init", "VirtuosoSDK version: " + c.getString(R.string.release_full_version) + " build date: " + c.getString(R.string.release_build_date));
        // Bit 1 is set for block-on-error and bit 2 for a disabled backplane, as read from the
        // manifest settings. The result is reconciled with the stored flags once common startup
        // completes.
        int startupFeatureFlags = 0;

        // Stored in a static field that the inner handlers, the proxy helpers and every instance
        // share. It must be set before injection and before any handler is built.
        iApplicationContext = c.getApplicationContext();
        final Context context = iApplicationContext;

        CommonUtil.setApplicationContext(iApplicationContext);

        mVirtuosoContextComponent = CommonUtil.getDIContextComponent();
        // Injection fills every @Inject field, including the authority string checked just below.
        mVirtuosoContextComponent.inject(this);

        // Any failure while reading the manifest settings is fatal and surfaces as a
        // RuntimeException.
        try {
            CommonUtil.ManifestSettingsHelper h = CommonUtil.getSettingsHelper();
            HlsProxyServiceSupported = h.httpProxyEnabled;
            if (h.blockOnErrorEnabled)
                startupFeatureFlags |= 1;
            if (h.bpDisabled)
                startupFeatureFlags |= 2;

        } catch (Exception e) {
            throw new RuntimeException("cannot retrieve authority", e);
        }

        // The authority prefixes every action this instance registers and matches, so construction
        // stops here without it.
        if (TextUtils.isEmpty(iCurrentAuthority)) {
            throw new RuntimeException("cannot retrieve authority. was the metadata for com.briridor.virtuososdk.client.pckg specified in the manifest under application?");
        }

        // Places settings and asset adapters into the common module's static holders. The license
        // manager factory is installed only when none is set yet, so one set earlier is kept.
        com.briridor.common.utility.CommonUtil.setCommonSettings(new CommonSettingsImpl(iSettings));
        if (com.briridor.common.utility.CommonUtil.getLicenseManagerFactory() == null)
            com.briridor.common.utility.CommonUtil.setLicenseManagerFactory(new LicenseManagerFactoryImpl());
        com.briridor.common.utility.CommonUtil.setAssetSettings(new AssetSettingsImpl(mAssetManager));


        final int featureFlags = startupFeatureFlags;
        // The callback can run after the constructor returns. It sets the device id, logs the base
        // destination path, reconciles stored feature flags, and then reports COMMON startup
        // progress.
        CommonFunctions.startupCommonComponents(context,  new CommonStartupObserver() {
            @Override
            public void startupComplete() {
                VirtuosoContentBox.this.iBackplane.serverSettings().setDeviceId(DeviceUidUtils.INSTANCE.getDeviceUUID(context));

                String path = VirtuosoContentBox.this.iRegistry.GetRegistryBaseDestinationPath(context, iSettings);
                if (Logger.shouldLog(3)) Logger.d("Base Destination Path set to " + path);
                int newFlags = featureFlags;
                // With no stored flags, the manifest flags are saved as they are. A stored value
                // equal to the new flags is left alone.
                if(TextUtils.isEmpty(VirtuosoContentBox.this.iRegistry.get("sdkfeatureflags"))) {
                    VirtuosoContentBox.this.setFeatureFlag(newFlags);
                } else {
                    String savedFlags = VirtuosoContentBox.this.iRegistry.get("sdkfeatureflags");
                    int savedFlagsInt = 0;
                    if(!TextUtils.isEmpty(savedFlags)) {
                        savedFlagsInt = Integer.parseInt(savedFlags);
                    }

                    // detect feature flag change
                    if(savedFlagsInt != newFlags) {
                        int modification = 0;
                        final boolean newBackplaneFlagIsSet = (newFlags & 2) > 0;
                        final boolean savedBackplaneFlagIsSet = (savedFlagsInt & 2) > 0;
                        final boolean savedDownloadFeatureFlagIsSet = (savedFlagsInt & 4) > 0;
                        // Stored bit 2 is dropped when the manifest no longer disables the
                        // backplane, or when stored bits 2 and 4 are both set.
                        if((!newBackplaneFlagIsSet && savedBackplaneFlagIsSet) || (savedBackplaneFlagIsSet && savedDownloadFeatureFlagIsSet)) {
                            modification |= 2;
                        }

                        // Stored bit 1 is dropped when the manifest no longer enables
                        // block-on-error. Bits newly set in the manifest still come through
                        // newFlags.
                        if(((newFlags & 1) == 0 && (savedFlagsInt & 1) > 0)) {
                            modification = modification | 1;
                        }

                        int restoreFlag = 0;
                        // When the manifest disables the backplane but stored bit 4 is set, the
                        // new bit 2 is removed from newFlags. The combined value then has bit 2
                        // clear, because stored bit 2 is either already clear or cleared by
                        // modification.
                        if(newBackplaneFlagIsSet && savedDownloadFeatureFlagIsSet) {
                            restoreFlag = 2;
                        }

                        VirtuosoContentBox.this.setFeatureFlag((newFlags & ~restoreFlag) | (savedFlagsInt & ~modification));
                    }
                }

                // Reported after setFeatureFlag, so startup observers see the reconciled flags.
                observeStartupComplete(observeStartupFunction.COMMON);
            }
        });

        // Used only to build the ComponentName that is logged at debug level.
        @SuppressWarnings({ "rawtypes" })
        final Class clazz = VirtuosoService.class;

        if(Logger.shouldLog(3)) {
            final ComponentName componentName = new ComponentName(context, clazz);

            Logger.d("Component Logging");
            Logger.d("Component CN " + componentName.getClassName());
            Logger.d("Component PN " + componentName.getPackageName());
            Logger.d("Component SCN " + componentName.getShortClassName());
        }

        // The service starts right away and the time is recorded. onResume uses this time so it
        // does not restart the service within 120000 ms.
        VirtuosoServiceStarter.internalStartService(iApplicationContext);
        lastStartedService = System.currentTimeMillis();

        // The handler and queue observer are created here but registered only in onResume, so no
        // engine events or queue changes reach observers before the first onResume.
        iApiReceiver = new ClientMessageReceivedHandler(iCurrentAuthority);

        Handler handler = new Handler(Looper.getMainLooper());
        mQueueContentObserver = new VirtuosoQueueContentObserver(handler);

        // An internal app launch event is recorded on the main thread 15000 ms after construction.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Common.Events.appInternalAppLaunchEvent(c.getApplicationContext());
            }
        }, 15000L);

        // Announces this startup through the common broadcast helper, using the package name
        // rather than the authority.
        com.briridor.common.utility.CommonUtil.Broadcasts.sendBroadcast(iApplicationContext.getPackageName()+".action.VIRTUOSO_STARTED");
    }

    /**
     * Time in ms of the last service start; 0 forces a restart on the next onResume.
     */
    private long lastStartedService = 0;
    /**
     * Set to true only in observeStartupComplete, once the COMMON report arrives.
     */
    private boolean commonStarted = false;
    private boolean serviceStarted = false;

    /**
     * Flags change under iStartupObsLock, but observers are called later on the main thread. A
     * COMMON or SERVICE report that repeats an already recorded half starts no new pass, while
     * CHECK always checks again. For example, SERVICE then COMMON starts a pass on COMMON, and a
     * later CHECK from addStartupObserver starts another.
     */
    private void observeStartupComplete(observeStartupFunction startupFunction)
    {
        Logger.d("Observing startup complete for: "+startupFunction.ordinal());
        boolean informObservers = false;

        synchronized (iStartupObsLock) {
            boolean isCheck = startupFunction == observeStartupFunction.CHECK;
            if(startupFunction == observeStartupFunction.COMMON && !commonStarted) {
                commonStarted = true;
                isCheck = true;
            }

            if(startupFunction == observeStartupFunction.SERVICE && !serviceStarted) {
                serviceStarted = true;
                isCheck = true;
            }

            if (isCheck && commonStarted && serviceStarted) {
                informObservers = true;
            }
        }

        // Observers are called from a task posted to the main looper, so ready() never runs inside
        // this call.
        if(informObservers) {
            final Handler uiThread = new Handler(Looper.getMainLooper());
            uiThread.post(() -> {

                Logger.d("Informing registered clients of startup complete");

                // The list is cleared after the pass under the same lock. Observers added
                // afterwards are told through their own CHECK.
                try {
                    synchronized (iStartupObsLock) {
                        for (IStartupObserver i : iStartupObservers) {
                            i.ready();
                        }
                        iStartupObservers.clear();
                    }
                } catch (Exception e) {
                    Logger.w("");
                }

            });

        }
    }

    /**
     * Adds an observer
     *
     * @param observer The observer to add, if the observer is already added it will not be noticed
     */
    @SuppressWarnings({ "deprecation" })
    public void addObserver(IObserver observer) {

        // The checks are independent, so an observer that implements several interfaces is added
        // to each matching list. A null observer matches none of them.
        if (observer instanceof IQueueObserver) {
            addQueueObserver((IQueueObserver) observer);
        }
        if (observer instanceof IEngineObserver) {
            addEngineObserver((IEngineObserver) observer);
        }
        if (observer instanceof IBackplaneObserver) {
            addBackplaneObserver((IBackplaneObserver) observer);
        }
        if (observer instanceof IConnectivityObserver) {
            addConnectivityObserver((IConnectivityObserver) observer);
        }
        if (observer instanceof IStartupObserver) {
            addStartupObserver((IStartupObserver) observer);
        }
    }

    /**
     * Adds a backplane observer
     * @param obs The backplane observer to add
     */
    private void addBackplaneObserver(IBackplaneObserver obs) {
        // Null is ignored and duplicates are skipped, so adding the same observer twice still
        // gives one callback per event.
        if (obs == null)
            return;

        synchronized (iBackplaneLock) {
            if (!iBackplaneObservers.contains(obs)) {
                iBackplaneObservers.add(obs);
            }
        }
    }

    /**
     * Adds a connectivity observer
     * @param obs The connectivity observer to add
     */
    private void addConnectivityObserver(IConnectivityObserver obs) {
        if (obs == null)
            return;

        synchronized (iConnectivityLock) {
            if (!iConnectivityObservers.contains(obs)) {
                iConnectivityObservers.add(obs);
            }
        }
    }

    /**
     * Adds an engine observer
     * @param obs The engine observer to be added
     */
    private void addEngineObserver(IEngineObserver obs) {

        if (obs == null)
            return;

        synchronized (iEngineLock) {
            if (!iEngineObservers.contains(obs)) {
                iEngineObservers.add(obs);
            }
        }

    }

    /**
     * Adds a queue observer
     * @param obs The queue observer to be added
     */
    private void addQueueObserver(IQueueObserver obs) {
        if (obs == null)
            return;

        synchronized (iQueueLock) {
            if (!iQueueObservers.contains(obs)) {
                iQueueObservers.add(obs);
            }
        }
    }

    /**
     * Adds a startup observer
     * @param obs The startup observer to be added
     */
    private void addStartupObserver(IStartupObserver obs) {
        if (obs == null)
            return;

        // Adding a new startup observer runs a CHECK, so if startup has already finished the
        // observer gets ready() on the main thread. The lock taken again inside
        // observeStartupComplete is the same monitor and is simply re-entered.
        synchronized (iStartupObsLock) {
            if (!iStartupObservers.contains(obs)) {
                iStartupObservers.add(obs);
                observeStartupComplete(observeStartupFunction.CHECK);
            }
        }
    }

    /**
     * Retrieves the currently available space remaining on the system
     *
     * @return The currently available space remaining on the system, in megabytes, limited by the storage quota,
     * or -1 if no storage info is available
     */
    public double allowableStorageRemaining() {
        // Returns -1 when storage info was not injected. Otherwise the figures are refreshed first
        // so the result reflects current free space.
        if (iClientStorageInfo == null) {
            return -1;
        }
        iClientStorageInfo.update();
        return CommonUtil.toMbytes(iClientStorageInfo.getAvailable());
    }

    public boolean cellularDataQuotaOK() {
        // Passes the sdk settings and the registry to CommonUtil, which decides from them.
        return CommonUtil.cellularDataQuotaOK(iSettings, iRegistry);
    }

    public boolean currentVirtuosoTimeIsTrusted() {
        // reloadIfNeeded refreshes the clock state before its trust is read.
        return iClock.reloadIfNeeded().trusted();
    }

    public boolean diskPermissionOK() {
        // Check whether our destination path is accessable
        return !(iSettings.destinationPathIsAbsolute() && ContextCompat.checkSelfPermission(iApplicationContext,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED);
    }

    public boolean diskStatusOK() {
        // Treated as OK when no storage info is available.
        if (iClientStorageInfo == null) {
            return true;
        }
        return CommonUtil.diskStatusIsOkay(iClientStorageInfo);
    }

    public boolean downloadLimitOK() {
        // check downloadable asset count
        long maxDownloads = iBackplane.getSettings().getMaxPermittedDownloads();
        boolean downloadAllowed = true;
        if (maxDownloads > 0) {
            // check actual downloads
            long downloads = 0;
            Cursor c = null;
            try {
                c = mAssetManager.getDownloaded().getCursor();
                downloads = c.getCount();
            } catch (Exception e) {
                Logger.w("Query issue getting downloaded asset count", e);
            } finally {
                if (c != null)
                    c.close();
            }

            downloadAllowed = downloads < maxDownloads;

        }

        // Even within the limit, downloading is reported as blocked when the next queued item has
        // download status 13.
        if (downloadAllowed) {
            // Check the download status of the next queued download
            IIdentifier a = mAssetManager.getDownloadQueue().getNextDownload();
            if(a != null && ((IAsset)a).getDownloadStatus() == 13) {
                downloadAllowed = false;
            }
        }

        return downloadAllowed;
    }

    /**
     * Retrieves the observable version of the asset manager API
     * @return the asset manager
     */
    public IAssetManager getAssetManager() {
        return mAssetManager;
    }

    public IServer getBackplane() {
        // Returns the injected Server instance typed as its public interface.
        return iBackplane;
    }

    /**
     * Runs the individual status checks; no flags are reported.
     * @return always 0
     */
    public int getBlockedReasonFlags() {
        powerStatusOK();
        networkStatusOK();
        cellularDataQuotaOK();
        downloadLimitOK();
        diskStatusOK();
        if (iSettings.destinationPathIsAbsolute()) {
            String dstDir = CommonUtil.Directory.getExpectedMediaPath(iApplicationContext, iSettings.getDestinationPath(), iSettings.destinationPathIsAbsolute());
            TextUtils.isEmpty(dstDir);
            iApplicationContext.checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return 0;
    }

    public long getCurrentVirtuosoTime() {
        // Time comes from the clock after reloadIfNeeded, the same path that
        // currentVirtuosoTimeIsTrusted uses.
        return iClock.reloadIfNeeded().time();
    }

    public IService getService() {
        // A new ServiceImpl bound to the application context is returned on each call.
        return new ServiceImpl(iApplicationContext);
    }

    public ISettings getSettings() {

        return iSettings;
    }

    /**
     * Retrieves the bandwidth throttle value
     *
     * @return The bandwidth throttle value
     */
    public int getThrottleDownload() {
        return iSettings.getDownloadThrottle();
    }

    public IKeyStore keyStore() throws KeyStoreException {
        // Built lazily from the registry keystore directory and the authority, then reused until a
        // destination path change clears it. If the constructor throws KeyStoreException, the
        // cache stays null and the next call tries again.
        if (mVirtuosoSecurity == null) {
            mVirtuosoSecurity = new VSClientExtension(iRegistry.get("root_keystore_dir_path"), iCurrentAuthority);
        }
        return mVirtuosoSecurity;
    }

    public boolean networkStatusOK() {

        // The current cellular quota result is passed into the network check.
        return CommonUtil.NetworkHelpers.networkStatusOK(iApplicationContext, cellularDataQuotaOK());
    }

    /**
     * Reverses onResume. Monitors, the broadcast handler and the queue observer are released, then
     * every observer list is cleared, the proxy is released and the clock is paused. Observers
     * must be added again after the next onResume.
     */
    public void onPause() {
        try {
            iBatteryMonitor.removeObserver(iBatteryObserver);
        } catch (Exception e) {
            Logger.w("Exception on unregister api. Was onResume called?", e);
        }

        try {
            mConnectivityMonitor.removeObserver(iConnectivityChangeObserver);
        } catch (Exception e) {
            // no-op
        }
        unregisterApiReceiver();
        clearObserversAndUnregisterCallbackHandlers();
        releaseHttpProxy();
        iClock.onPause();
    }

    /**
     * Registers the receivers and monitors that onPause removes. No engine broadcasts or queue
     * changes reach observers until this has run once.
     */
    public void onResume() {

        // reset the write permission state in order to detect permission changes when returning to the app.
        ExternalStorageInfo.INSTANCE.resetWritableCheck();

        iClock.onResume();
        iBatteryMonitor.addObserver(iBatteryObserver);
        mConnectivityMonitor.addObserver(iConnectivityChangeObserver);
        ((IInternalServerSettings)iBackplane.getSettings()).refresh();
        registerApiReceiver();


        // restart the service if it was last started more than 2 min ago
        if ((System.currentTimeMillis() - lastStartedService) > 120000) {
            lastStartedService = System.currentTimeMillis();
            VirtuosoServiceStarter.internalStartService(iApplicationContext);
        }

        // start the http proxy if it is supported
        checkHttpProxy();

        // The settings refresh and an immediate sync request go through CommonUtil.post rather
        // than running inline in onResume.
        CommonUtil.post(() -> {
                iSettings.refresh();

                ScheduledRequestWorker.scheduleSyncNow(iApplicationContext, false, true, false);

            });

    }

    /**
     * The queue observer is unregistered inside a try so a pause without a prior resume is only
     * logged. The handler is then removed from the shared ClientMessageHandler.
     */
    private void unregisterApiReceiver() {
        try {
            mQueueContentObserver.unregister();
        } catch (Exception e) {
            Logger.w("Exception on unregister co. Was onResume called?", e);
        }
        ClientMessageHandler.unregisterMessageHandler(iApiReceiver);
    }

    /**
     * Registers content observer and broadcast receiver
     */
    private void registerApiReceiver() {
        // Set up an intent filter for all of our message
        iApiReceiver.registerIntent(new Intent[] {
                new Intent(iApiReceiver.mActionPrefix + "virtuoso.intent.action.SETTING_CHANGED"),
                new Intent(iApiReceiver.mActionPrefix + "virtuoso.intent.action.ASSET_EXPIRED"),
                new Intent(iApiReceiver.mActionPrefix + "virtuoso.intent.action.ASSET_DELETED"),
                new Intent(iApiReceiver.mActionPrefix + "virtuoso.intent.action.ENGINE_STATUS_UPDATE"),
                new Intent(iApiReceiver.mActionPrefix + "virtuoso.intent.action.DESTINATION_PATH_CHANGED"),
                new Intent(iApiReceiver.mActionPrefix + "virtuoso.intent.action.SETTINGS_ERROR"),
                new Intent(iApiReceiver.mActionPrefix + "virtuoso.intent.action.ASSET_LICENSE_UPDATE"),
                new Intent(iApiReceiver.mActionPrefix + "virtuoso.intent.action.BACKPLANE_UPDATED"),
                new Intent(iApiReceiver.mActionPrefix + "virtuoso.intent.action.BACKPLANE_SYNC_COMPLETE"),
                new Intent(iApiReceiver.mActionPrefix + "virtuoso.intent.action.REMOTE_KILL"),
                new Intent(iApiReceiver.mActionPrefix + "virtuoso.intent.action.DEVICE_UNREGISTRATION"),
                new Intent(iApiReceiver.mActionPrefix + "virtuoso.intent.action.DEVICE_REGISTRATION"),
                new Intent(iApiReceiver.mActionPrefix + "virtuoso.intent.action.BACKPLANE_VALIDATION_COMPLETE"),
                new Intent(iApiReceiver.mActionPrefix + "virtuoso.intent.action.BACKPLANE_DEVICE_NICKNAME_COMPLETE"),
                new Intent(iApiReceiver.mActionPrefix + "virtuoso.intent.action.BACKPLANE_DEVICE_ENABLE_DOWNLOAD_COMPLETE"),
                new Intent(iApiReceiver.mActionPrefix + "virtuoso.intent.action.ACTION_BACKPLANE_DEVICE_UNREGISTERED"),
                new Intent(iApiReceiver.mAuthority + ".NOTIFICATION_DOWNLOAD_COMPLETE"),
                new Intent(iApiReceiver.mAuthority + ".NOTIFICATION_DOWNLOAD_START"),
                new Intent(iApiReceiver.mAuthority + ".NOTIFICATION_DOWNLOAD_UPDATE"),
                new Intent(iApiReceiver.mAuthority + ".NOTIFICATION_DOWNLOAD_STOPPED"),
                new Intent(iApiReceiver.mAuthority + ".NOTIFICATION_DOWNLOADS_PAUSED"),
                new Intent(iApiReceiver.mAuthority + ".NOTIFICATION_MANIFEST_PARSE_FAILED"),
                new Intent(iApiReceiver.mAuthority+".PROXY_PORT_UPDATE"),
                new Intent(iApiReceiver.mActionPrefix+".action.VIRTUOSO_SERVICE_STARTED"),
                new Intent(iApiReceiver.mActionPrefix+"virtuoso.intent.action.SEVICE_STARTUP_FAILED")
                        });

        // The action strings above must be built exactly as handleMessage strips them.
        // Notification actions use mAuthority plus ".NOTIFICATION_..." and are cut by the
        // authority length; the rest use mActionPrefix and are cut by the prefix length. Each
        // registration here is undone by unregisterApiReceiver in onPause.
        ClientMessageHandler.registerMessageHandler(iApiReceiver);
        // Registered last, after the broadcast handler.
        mQueueContentObserver.register();
    }

    /**
     * Clears all observers and unregisters any callback handlers that have been registered
     */
    private void clearObserversAndUnregisterCallbackHandlers() {
        // Each list is cleared under its own lock, the same lock that add, remove and notify use
        // for that list.
        synchronized (iQueueLock) {
            iQueueObservers.clear();
        }
        synchronized (iEngineLock) {
            iEngineObservers.clear();
        }
        synchronized (iBackplaneLock) {
            iBackplaneObservers.clear();
        }
        synchronized (iConnectivityLock) {
            iConnectivityObservers.clear();
        }
        synchronized (iStartupObsLock) {
            iStartupObservers.clear();
        }
    }

    public boolean powerStatusOK() {

        // With threshold 50, a battery at 40 that is not charging fails and a charging battery at
        // 12 passes. A threshold of 150 is capped at 100, so only a full battery passes when not
        // charging.
        boolean powerOK = false;
        int threshold = iSettings.getBatteryThresholdAsInt();
        int battery = iBatteryMonitor.getLevel();

        // Battery threshold values are as follows
        // < 0 : downloads disabled
        // 0  : no battery restriction
        // > 0 : minimum battery level, unless charging with a level of at least 10
        if (threshold < 0)
            return false;

        if (threshold == 0) {
            powerOK = true;
        } else if (iBatteryMonitor.isCharging() && battery >= 10) {
            // charging with a sufficient level allows downloads regardless of the threshold
            powerOK = true;
        } else {
            // only check the raw level.
            // If battery is above the desired level, download can continue
            powerOK = battery >= Math.min(100, threshold);
        }

        return powerOK;
    }

    /**
     * Removes an observer
     * @param observer The observer to remove
     */
    public void removeObserver(IObserver observer) {

        // Like addObserver, an observer that implements several interfaces is removed from each
        // matching list.
        if (observer instanceof IQueueObserver) {
            removeQueueObserver((IQueueObserver) observer);
        }

        if (observer instanceof IEngineObserver) {
            removeEngineObserver((IEngineObserver) observer);
        }

        if (observer instanceof IBackplaneObserver) {
            removeBackplaneObserver((IBackplaneObserver) observer);
        }
        if (observer instanceof IConnectivityObserver) {
            removeConnectivityObserver((IConnectivityObserver) observer);
        }
        if (observer instanceof IStartupObserver) {
            removeStartupObserver((IStartupObserver) observer);
        }
    }


    /**
     * Static and synchronized on the class, like checkHttpProxy, so proxy creation and release
     * never overlap. The static proxy field is shared by every instance.
     */
    private static synchronized void releaseHttpProxy() {
        if (HttpProxyService != null) {
            HttpProxyService.release(iApplicationContext);
            HttpProxyService = null;
        }
    }

    /**
     * Returns the current local url base used by the proxy service
     * for construction of hosted streams.
     * @return the string value for the http proxy service base url
     */
    public static String getProxyServiceBase() {
        // Returns the proxy base read before checkHttpProxy, so when it is null the call starts
        // the proxy check but still returns null.
        String proxyServURL = com.briridor.common.utility.CommonUtil.getProxy();
        if (proxyServURL == null)
            checkHttpProxy();
        return proxyServURL;
    }

    private static synchronized void checkHttpProxy() {
        // Nothing happens unless the manifest enabled the HTTP proxy. The service object is
        // created once, and checkService runs on every call.
        if (HlsProxyServiceSupported) {
            if (HttpProxyService == null)
                HttpProxyService = new HttpProxyServiceImpl();
            HttpProxyService.checkService(iApplicationContext);
        }
    }

    /**
     * Removes a backplane observer
     * @param obs The backplane observer to remove
     */
    private void removeBackplaneObserver(IBackplaneObserver obs) {

        // Removing an observer that is absent leaves the list unchanged.
        if (obs == null)
            return;

        synchronized (iBackplaneLock) {
            iBackplaneObservers.remove(obs);
        }

    }

    /**
     * Removes a connectivity observer
     * @param obs The connectivity observer to remove
     */
    private void removeConnectivityObserver(IConnectivityObserver obs) {
        if (obs == null)
            return;

        synchronized (iConnectivityLock) {
            iConnectivityObservers.remove(obs);
        }
    }

    /**
     * Removes an engine observer
     * @param obs The engine observer to be removed
     */
    private void removeEngineObserver(IEngineObserver obs) {

        if (obs == null)
            return;

        synchronized (iEngineLock) {
            iEngineObservers.remove(obs);
        }

    }

    /**
     * Removes a queue observer
     * @param obs The queue observer to be removed
     */
    private void removeQueueObserver(IQueueObserver obs) {
        if (obs == null)
            return;

        synchronized (iQueueLock) {
            iQueueObservers.remove(obs);
        }
    }

    /**
     * Removes a startup observer
     * @param obs The startup observer to be removed
     */
    private void removeStartupObserver(IStartupObserver obs) {
        if (obs == null)
            return;

        synchronized (iStartupObsLock) {
            iStartupObservers.remove(obs);
        }
    }

    public void shutdown() {
        // Sets authentication status 4. startupWithBackplane treats that status by cancelling the
        // shutdown, verifying the license and allowing a complete clean.
        iBackplane.serverSettings().setAuthenticationStatus(4);
    }

    /**
     * Starts up the client with the backplane on a background thread.
     * If the user id or keys differ from the stored ones, the downloaded assets and backplane data
     * are removed before the startup request is made.
     *
     * @param userid The user id for the account associated with the device; must not be empty
     * @param deviceName The name to assign to the device
     * @param publicKey The public key for the user account
     * @param privateKey The private key for the user account
     * @param observer Optional observer registered with the push token manager
     */
    public void startupWithBackplane(String userid, String deviceName, String publicKey, String privateKey, IPushRegistrationObserver observer) {

        // The empty check runs on the caller's thread, so a missing user id throws there before
        // any background work starts.
        if(TextUtils.isEmpty(userid)) {
            throw new IllegalArgumentException("Startup requires a user id");
        }

        // get this off the main thread to be consistent with sync api
        Thread t = new Thread(() -> {

            // The stored authentication status picks the branch below. A non-zero status compares
            // against keys held by the server settings, and 0 compares against the keys saved in
            // the registry after an earlier startup.
            int statusCode = iBackplane.getAuthenticationStatus();
            String oldUid = iBackplane.serverSettings().getUserId();

            com.briridor.common.utility.CommonUtil.Companion.ManifestHelper commonManifestSettingsHelper = com.briridor.common.utility.CommonUtil.Companion.getSettingsHelper();

            if(commonManifestSettingsHelper != null){
                commonManifestSettingsHelper.getBackplaneUrl();

            }


            // compare keys
            boolean canClean;
            boolean isNewUser = false;
            boolean isNewKeys = false;

            if(statusCode != 0) {
                String oldPub = iBackplane.serverSettings().getPublicKey();
                String oldPrv = iBackplane.serverSettings().getPrivateKey();

                if (statusCode == 4) {

                    // it's possible to shutdown and not cancel the shutdown
                    // we need to check validity and decide what to do here.
                    iBackplane.serverSettings().cancelShutdown();
                    int reason = com.briridor.common.Common.verifyLicense().getError();
                    if (reason != 0) {
                        iBackplane.serverSettings().setInvalidLicense();
                    }
                    // canClean decides completeClean only when the user is unchanged. A shutdown
                    // status (4) allows a complete clean, and other non-zero statuses do not.
                    canClean = true;
                } else {
                    canClean = false;
                }

                // A non-empty stored key that differs from the new key, or is replaced by an empty
                // one, marks both a new user and new keys. Empty stored keys never trigger this.
                if (!TextUtils.isEmpty(oldPub) && (TextUtils.isEmpty(publicKey) || !publicKey.equals(oldPub))) {
                    isNewUser = true;
                    isNewKeys = true;
                }
                if (!TextUtils.isEmpty(oldPrv) && (TextUtils.isEmpty(privateKey) || !privateKey.equals(oldPrv))) {
                    isNewUser = true;
                    isNewKeys = true;
                }
            } else {
                // the sdk started at some time previously and no startup has occurred.
                // read the keys from preferences. This will trigger a clean the first time
                String lpub = iRegistry.get("lpublic");
                String lprv = iRegistry.get("lprivate");
                // If either registry key exists, both are compared. For saved "k1"/"k2" and new
                // "k1"/"k3", the private mismatch sets both flags. With neither saved, only
                // isNewKeys is set, so the keys get stored after startup.
                if(!(TextUtils.isEmpty(lpub) && TextUtils.isEmpty(lprv))) {
                    if (TextUtils.isEmpty(publicKey) || !publicKey.equals(lpub)) {
                        isNewUser = true;
                        isNewKeys = true;
                    }
                    if (TextUtils.isEmpty(privateKey) || !privateKey.equals(lprv)) {
                        isNewUser = true;
                        isNewKeys = true;
                    }
                } else {
                    isNewKeys = true;
                }
                canClean = true;
            }

            // necessary to use status flag to test or deleting the user id will cause a user switch test to pass
            if( (!TextUtils.isEmpty(oldUid)) && (TextUtils.isEmpty(userid) || !userid.equals(oldUid))) {
                isNewUser = true;
            }

            // ignore subsequent startup request for same user unless new shutdown
            if (statusCode == 1 && !isNewUser) {
                return;
            }

            // Passed to iBackplane.startup. A new user always gets true; otherwise canClean
            // decides.
            boolean completeClean = true;
            // on new user id or key, clear the asset database, session and limits

            if (isNewUser) {
                // delete all assets and reset cell usage, app launch data and backplane data
                iRegistry.set("cell_quota_used",Long.toString(0));
                iBackplane.serverSettings().resetAppLaunchData();
                // Notified by the content observer below when the flush_complete Uri changes. The
                // worker thread waits on it for at most 3000 ms after deleteAll.
                final Object deleteWait = new Object();

                final Handler uiThread = new Handler(Looper.getMainLooper());
                // Every onChange overload funnels into the Uri version, which wakes the waiting
                // thread. The observer runs on the main looper while the wait happens on this
                // worker thread.
                ContentObserver co = new ContentObserver(uiThread) {
                    @Override
                    public boolean deliverSelfNotifications() {
                        return super.deliverSelfNotifications();
                    }

                    @Override
                    public void onChange(boolean selfChange) {
                        this.onChange(selfChange,null);
                    }

                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        synchronized (deleteWait) {

                            deleteWait.notify();
                        }
                    }

                    @Override
                    public void onChange(boolean selfChange, Uri uri, int flags) {
                        this.onChange(selfChange,null);
                    }

                    @Override
                    public void onChange(boolean selfChange, Collection<Uri> uris, int flags) {
                        this.onChange(selfChange,null);
                    }
                };
                // Registered before deleteAll so that a flush notification sent during deletion
                // reaches the observer.
                iApplicationContext.getContentResolver().registerContentObserver(Uri.parse("content://" + iCurrentAuthority + "/downloads/flush_complete"), true, co);
                mAssetManager.deleteAll(true,false);
                synchronized (deleteWait) {
                    try {
                        // If no notification arrives within 3000 ms, the thread continues anyway.
                        // An interrupt prints its stack trace and the thread also continues.
                        deleteWait.wait(3000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Unregistered whether the wait ended by notification or by timeout.
                iApplicationContext.getContentResolver().unregisterContentObserver(co);

                // send log events before clearing the database.
                ServerComms.sendLogEvents(iApplicationContext);
                iBackplane.serverSettings().reset();
                iBackplane.serverSettings().setAuthenticationStatus(-2);

                // clean previous event data
                iEventRepository.deleteAllEvents();
            } else {
                // The user is unchanged, so the earlier status branch decides whether startup may
                // clean completely.
                completeClean = canClean;
            }

            // save the new user data
            iBackplane.serverSettings().saveBackplaneData(deviceName, userid, privateKey, publicKey);

            // start up
            try {
                // A BackplaneException is logged, not rethrown, and the thread still goes on to
                // register the push observer.
                iBackplane.startup(completeClean);
            } catch (BackplaneException e) {
                Logger.e("Exception on Start", e);
                // keys are only stored after a successful startup
                isNewKeys = false;
            }

            // the keys have changed, reset with the new keys
            if ( isNewKeys ) {
                // store the new keys in local storage
                iRegistry.set("lprivate",privateKey);
                iRegistry.set("lpublic",publicKey);
            }

            if(observer != null) {
                // The push observer is registered with the push token manager whether or not
                // startup threw.
                IPushTokenManager.getInstance(iApplicationContext).register(observer);
            }
        });

        // The thread is started and not joined, so this method returns before any of the work
        // above runs. Failures surface only in logs or observer callbacks.
        t.start();
    }


    /**
     * Should return number of megabytes being used
     */
    public double storageUsed() {
        // The figure comes from the asset manager's own accounting.
        return mAssetManager.usedMBStorage();
    }

    /**
     * Sets the bandwidth throttle
     *
     * @param newThrottle The bandwidth throttle value
     */
    public void throttleDownload(int newThrottle) {
        iSettings.setDownloadThrottle(newThrottle);
    }

    /**
     * Updates the observers
     * @param statuscode The connectivity status
     */
    void updateConnectivityObservers(int statuscode, INetworkCapabilities capabilities)
    {
        // Event 0 goes to onAvailable, 1 to onLost and 2 to onCapabilitiesChanged; any other value
        // calls nothing.
        synchronized (iConnectivityLock) {
            for (IConnectivityObserver obs : iConnectivityObservers) {
                switch(statuscode) {
                    case 0:
                        obs.onAvailable(capabilities);
                        break;
                    case 1:
                        obs.onLost(capabilities);
                        break;
                    case 2:
                        obs.onCapabilitiesChanged(capabilities);
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Retrieves the current utilized amount of cellular data quota
     *
     * @return The currently utilized amount of cellular data quota, in megabytes
     */
    public double utilizedCellularDataQuota() {
        // The used cellular quota from the registry is converted to megabytes by the same helper
        // that allowableStorageRemaining uses.
        return CommonUtil.toMbytes(CommonUtil.usedCellQuota(iRegistry));
    }

    private void setFeatureFlag(int flags) {
        // Stored as a decimal string, so flags 3 become "3", which the constructor's startup
        // callback reads back with Integer.parseInt.
        iRegistry.set("sdkfeatureflags", ""+flags);

        boolean backplaneOmit = iBackplane.serverSettings().getBackplaneFeatureDisabled();
        boolean config = (flags & 2) == 2;

        // Download enablement changes only when bit 2 disagrees with the backplane-disabled
        // setting. Then, with bit 2 set, downloads are enabled. With bit 2 clear, the current
        // download-enabled value is kept only when the authentication status is not 0; otherwise
        // it becomes false.
        if(backplaneOmit != config) {
            boolean downloadEnable = (config || ((iBackplane.serverSettings().getAuthenticationStatus() != 0 && iBackplane.serverSettings().getDownloadEnabled())));
            iBackplane.serverSettings().setDownloadEnabled(downloadEnable);
        }
    }
}
