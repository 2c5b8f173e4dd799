package com.briridor.virtuososdk;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.Nullable;

import com.briridor.VirtuosoSDK;
import com.briridor.common.data.events.Event;
import com.briridor.common.data.events.serialized.AppLaunchEventData;
import com.briridor.common.internal.interfaces.IEngVAsset;
import com.briridor.common.repository.interfaces.IEventRepository;
import com.briridor.common.utility.CommonUtil;
import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.backplane.data.AssetPermissionResponse;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalServerSettings;
import com.briridor.virtuososdk.manager.ExpiryWorker;
import com.briridor.virtuososdk.utility.Serialization;

import java.io.Serializable;
import java.util.List;

/**
 * Internal common helper class.
 */
public final class Common extends com.briridor.common.Common
{
    /* Intent signaling the virtuoso service to start normal background mode. */
    public static final String START_VIRTUOSO_SERVICE = "virtuososdk.intent.action.START_VIRTUOSO_SERVICE_" + VirtuosoSDK.FULL_VERSION;
    /* Intent signaling the virtuoso service to start in an interactive mode so that the UI can work with it */
    public static final String START_VIRTUOSO_SERVICE_UI = "virtuososdk.intent.action.START_VIRTUOSO_SERVICE_UI";

    /* Convenience accessor for the default timeout for an HTTP connect call to be established (in ms) */
    public static final int DEFAULT_HTTP_CONNECTION_TIMEOUT = 60000;
    /* Convenience accessor for the default timeout for an HTTP socket to read data from the connection (in ms) */
    public static final int DEFAULT_HTTP_SOCKET_TIMEOUT = 30000;
    /* Marker to use for the TrafficStats tag on the downloader thread. */
    public static final int DOWNLOADER_THREAD_STATS_TAG = 0xEE000000;
    /* Marker to use for the TrafficStats tag on the local proxy server thread. */
    public static final int HTTP_PROXY_THREAD_STATS_TAG = 0xEE000002;

    /* Convenience for commonly used undefined value.*/
    public static final int UNDEFINED = -1;
    /* Number of retries allowed for an asset download. */
    public static final int ASSET_RETRY_LIMIT = 2;

    /* Number of retries allowed for an asset download after errors. */
    public static final int ASSET_RETRY_ERROR_LIMIT = 3;

    /**
     * Pairs with deserialize: a string produced by serialize must round-trip through deserialize
     * to an object of the same type.
     */
    public static final class Base64Serialization {

        /**
         * Serialize the Serializable object into a Base 64 encoding.
         */
        @Nullable
        public static String serialize(@Nullable Serializable object) {
            // Null in gives null out, and deserialize maps null back to null.
            if (object == null) {
                return null;
            }
            // An AssetPermissionResponse is stored as its raw source JSON, not as Base64.
            // deserialize relies on the leading "{" to tell the two forms apart, so this branch
            // and that check must change together.
            if (object instanceof AssetPermissionResponse) {
                return ((AssetPermissionResponse)object).getSourceJson();
            }
            // NO_WRAP keeps the output on one line without line breaks. deserialize decodes with
            // the same flag, so the two must stay in step.
            return Base64.encodeToString(Serialization.serializeObject(object), Base64.NO_WRAP);
        }

        /**
         * Deserialize the Base64 string into the corresponding Serializable object.
         */
        @Nullable
        @SuppressWarnings("unchecked")
        public static <T> T deserialize(@Nullable String serialized) {
            if (serialized == null) {
                return null;
            }
            // A leading "{" can only come from the JSON branch of serialize, because the Base64
            // alphabet (letters, digits, "+", "/", "=") never contains that character.
            if (serialized.startsWith("{")) {
                try {
                    // If the JSON constructor rejects the text, the same string falls through to
                    // Base64 decoding below.
                    return (T) new AssetPermissionResponse(serialized);
                } catch (IllegalArgumentException e) {
                    /* Not a JSON blob but some other serialized object */
                    Logger.d("Failed to read asset permission response which appeared to be json: " + e.getMessage());
                }
            }
            // The cast to T is unchecked. If the stored type does not match what the caller
            // expects, the ClassCastException surfaces where the caller uses the result, not here.
            return (T) Serialization.deserializeObject(Base64.decode(serialized, Base64.NO_WRAP));
        }

    }

    /**
     * Static class that stores common events used in the Virtuoso service.
     */
    public static final class Events
    {
        /**
         * Process-wide flags, shared by the threads started below and never reset here. Once set,
         * the launch count is not incremented again in this process.
         */
        protected static volatile boolean launchEventIncremented = false;
        /**
         * Set when a launch has been handled: the event was not due, an event was written, or a
         * recent one was found. Once set, appInternalAppLaunchEvent does nothing.
         */
        protected static volatile boolean launchEventCreated = false;
        /**
         * Add an app "launch" event to the internal event queue. A new app launch event is only
         *  created when one is due; otherwise the app launch count is incremented.
         *  @param context a Context object whose package name and version to associate with the event.
         */
        public static void addAppLaunchEvent(final Context context){
            // The work runs on a new thread, so this method returns before any event is written.
            // Runs are serialized so each one sees the launch data stored by the one before it.
            new Thread(() -> {
              synchronized (Events.class) {
                IInternalServerSettings settings = com.briridor.virtuososdk.utility.CommonUtil.getDIAssetHelper().getBackplaneSettings();
                // When no event is due, the launch is only counted and is marked handled so no
                // retry is made.
                if(!settings.appLaunchEventDue()){
                    if (!launchEventIncremented) {
                        settings.incrementAppLaunchCount();
                        launchEventIncremented = true;
                    }
                    launchEventCreated=true;
                    return;
                }

                // Without a user id, the launch is only counted. launchEventCreated stays false,
                // so a later appInternalAppLaunchEvent call can try again.
                if (TextUtils.isEmpty(settings.getUserId())) {
                    if (!launchEventIncremented) {
                        settings.incrementAppLaunchCount();
                        launchEventIncremented = true;
                    }
                    return;
                }

                String packageName = context.getPackageName();
                // Used when the package lookup fails. The value read from PackageInfo is used as
                // is otherwise.
                String versionName = "unavailable";
                try {
                    PackageInfo info = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    versionName = info.versionName;
                } catch (PackageManager.NameNotFoundException ignore) {

                }

                // The date resource must have three "/"-separated parts, M/D/Y, which is rewritten
                // as Y-M-D. With fewer parts, indexing throws on this thread and no event is
                // written.
                String date = context.getString(com.briridor.common.R.string.release_build_date);
                String[] components = date.split("/");
                date = (String.format("%s-%s-%s", components[2], components[0], components[1]));

                IEventRepository.SDKBuild build = SDK_LOGCONFIG_DEBUG_BUILD ? IEventRepository.SDKBuild.DEBUG : IEventRepository.SDKBuild.RELEASE;
                String sdkVersion = context.getString(com.briridor.common.R.string.release_version);
                String sdkFullVersion = context.getString(com.briridor.common.R.string.release_full_version);
                // If this launch was not counted yet, it is added only to the reported value,
                // since the stored count is reset right after the event is written. Example: a
                // stored 4 reports as 5.
                int appLaunchCount = settings.getAppLaunchCount();
                if (!launchEventIncremented) {
                    appLaunchCount++;
                    launchEventIncremented = true;
                }

                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo);
                // Bytes to MiB using integer division. Example: 3,221,225,472 bytes becomes 3072.
                long availMem = memoryInfo.availMem / 1048576;
                long totalMem = memoryInfo.totalMem / 1048576;

                // Stays -1 if the external files directory is unavailable or StatFs fails;
                // Throwable covers a null directory too.
                long availableDiskSpace = -1;
                long totalDiskSpace = -1;
                try {
                    StatFs stat = new StatFs(context.getExternalFilesDir(null).getPath());
                    // The multiplication is done in long before dividing. Example: 1,000,000
                    // blocks × 4096 bytes = 4,096,000,000 bytes, which becomes 3906 MiB.
                    totalDiskSpace = (stat.getBlockCountLong() * stat.getBlockSizeLong()) / (1024 * 1024);
                    availableDiskSpace = (stat.getAvailableBlocksLong() * stat.getBlockSizeLong()) / (1024 * 1024);
                } catch (Throwable ignore) {

                }
                AppLaunchEventData eventData = new AppLaunchEventData(appLaunchCount, availMem, totalMem, availableDiskSpace, totalDiskSpace);

                IEventRepository repository = com.briridor.virtuososdk.utility.CommonUtil.getDIAssetHelper().getEventRepository();
                repository.createAppLaunchEvent(packageName, versionName, build, date, sdkFullVersion, sdkVersion, eventData);
                // The counters are reset only after createAppLaunchEvent returns. If it throws,
                // the stored count and last event time stay unchanged.
                launchEventCreated = true;
                settings.resetAppLaunchData();
                settings.setLastAppLaunchEventTime(System.currentTimeMillis());
              }
            }).start();

        }

        /**
         * Add a "play start" event to the internal event queue.
         *  @param context a Context object
         *  @param assetId assetId of the associated DownloadAsset instance.
         *  @param uniqueId uniqueId of the associated DownloadAsset instance.
         *  @return boolean {@code true} if event created successfully.
         */
        public static boolean addPlayStartEvent(Context context, String assetId, String uniqueId){
            // The play position defaults to 0.0.
            return addPlayStartEvent(context, assetId, uniqueId, 0.0);
        }

        /**
         * Add a "play start" event to the internal event queue.
         *  @param context a Context object
         *  @param assetId assetId of the associated DownloadAsset instance.
         *  @param uniqueId uniqueId of the associated DownloadAsset instance.
         *  @param playPosition position at which playback started.
         *  @return boolean {@code true} if event created successfully.
         */
        public static boolean addPlayStartEvent(Context context, String assetId, String uniqueId, double playPosition){
            IInternalAssetManager manager = com.briridor.virtuososdk.utility.CommonUtil.getDIAssetHelper().getAssetManager();

            // First check by unique id if its provided
            IEngVAsset asset = (IEngVAsset) manager.get(uniqueId);
            // Lookup by uniqueId comes first. If several assets share the assetId, only the first
            // match gets its first play time set.
            if (asset == null) {
                // Try the asset id if unique id didnt work or wasnt provided
                List<IIdentifier> assets = manager.getByAssetId(assetId);
                if (!assets.isEmpty()) {
                    asset = (IEngVAsset) assets.get(0);
                }
            }
            if (asset != null) {
                // The clock is reloaded before reading, and the value is in seconds.
                long firstPlayTime = com.briridor.virtuososdk.utility.CommonUtil.getDIAssetHelper().getClock().reloadIfNeeded().timeInSeconds();
                // A value of 0 or less means the asset was never played, so the first play time is
                // set once only. It is then persisted and the expiry schedule is recomputed.
                if (asset.getFirstPlayTime() <= 0) {
                    asset.setFirstPlayTime(firstPlayTime);
                    manager.updateFirstPlayTime(asset);
                    ExpiryWorker.scheduleNextExpiry(context);
                }
                IEventRepository repository = com.briridor.virtuososdk.utility.CommonUtil.getDIAssetHelper().getEventRepository();
                // The event records the ids as passed in, not the ids of the resolved asset.
                repository.createPlayStartEvent(assetId, uniqueId, playPosition);
                return true;
            } else {
                // Without a matching asset, no event is created.
                return false;
            }
        }

        /**
        * Add a "play stop" event to the internal event queue.
        *  @param context a Context object
        *  @param assetId assetId of the associated DownloadAsset instance.
        *  @param uniqueId uniqueId of the associated DownloadAsset instance.
        *  @return boolean {@code true} if event created successfully.
        *  @param playTime time of video actually played
         */
         public static boolean addPlayStopEvent(Context context, String assetId, String uniqueId, long playTime){
            // No asset lookup is made, and true is always returned.
            IEventRepository repository = com.briridor.virtuososdk.utility.CommonUtil.getDIAssetHelper().getEventRepository();
            repository.createPlayStopEvent(assetId, uniqueId, playTime);
            return true;
         }

        /**
         * Adds an app launch event unless one was already created within the last minute.
         * @param context a Context object
         */
        public static void appInternalAppLaunchEvent(final Context context) {
            // A quick check on the calling thread. The thread re-reads the repository before
            // creating anything.
            if (!launchEventCreated) {
                new Thread(() -> {
                    long now = com.briridor.virtuososdk.utility.CommonUtil.getDIAssetHelper().getClock().reloadIfNeeded().time();
                    IEventRepository eventRepository = com.briridor.virtuososdk.utility.CommonUtil.getDIAssetHelper().getEventRepository();
                    // 1 is the app launch event type
                    for (Event event : eventRepository.getEventsForEventType(1)) {
                        // 60000 is one minute in the clock's time() units. Any launch event inside
                        // that window marks the launch handled and skips creation.
                        if (event.getTimestamp() >= now - 60000) {
                            launchEventCreated = true;
                            return;
                        }
                    }
                    // This starts a further thread. The due-time and user-id checks in
                    // addAppLaunchEvent still apply.
                    addAppLaunchEvent(context);
                }).start();
            }
        }
    }

    /** Notification intents and extras */
    public static final class Notifications
    {
        /**
         * Intent suffix for proxy port updates.
         */
        public static final String INTENT_PROXY_UPDATE = ".PROXY_PORT_UPDATE";

        /**
         * Start reason: permissions were reset.
         */
        public static final int START_REASON_PERMISSIONS_RESET = 1;
        /**
         * Bundle extra identifying the start reason.
         * @update value of {@code {@link #START_REASON_PERMISSIONS_RESET}} or null
         */
        public static final String EXTRA_NOTIFICATION_START_REASON = "notification_start_reason";

        /**
         * Bundle extra identifying the file responsible for the notification.
         */
        public static final String EXTRA_NOTIFICATION_FILE = "notification_file";

        /**
         * Bundle extra identifying the reason the engine is blocked.
         * @update value of {@code {@link EngineBlockedReason}}
         */
        public static final String EXTRA_NOTIFICATION_ENGINE_BLOCKED_REASON = "notification_engine_blocked_reason";

        /**
         * Bundle extra identifying the reason a download stopped.
         * @update value of {@code {@link DownloadStopReason}}
         */
        public static final String EXTRA_NOTIFICATION_DOWNLOAD_STOP_REASON = "notification_download_stop_reason";

        /**
         * Bundle extra identifying the current status of the Asset/Engine
         */
        public static final String EXTRA_NOTIFICATION_ENGINE_STATUS = "notification_engine_status";

        /**
         * Bundle extra identifying the current number of queued files.
         */
        public static final String EXTRA_NOTIFICATION_NUM_QUEUED = "notification_num_queued_files";

        public static final String INTENT_NOTIFICATION_DOWNLOAD_UPDATE = ".NOTIFICATION_DOWNLOAD_UPDATE";
        public static final String INTENT_NOTIFICATION_DOWNLOADS_PAUSED = ".NOTIFICATION_DOWNLOADS_PAUSED";
        public static final String INTENT_NOTIFICATION_DOWNLOAD_START = ".NOTIFICATION_DOWNLOAD_START";
        public static final String INTENT_NOTIFICATION_DOWNLOAD_STOPPED = ".NOTIFICATION_DOWNLOAD_STOPPED";
        public static final String INTENT_NOTIFICATION_DOWNLOAD_COMPLETE = ".NOTIFICATION_DOWNLOAD_COMPLETE";
        public static final String INTENT_NOTIFICATION_MANIFEST_PARSE_FAILED = ".NOTIFICATION_MANIFEST_PARSE_FAILED";

        /**
         * Reasons a download stopped
         */
        public static final class DownloadStopReason {

            /**
             * These values travel as plain ints in notification extras. No constant here uses 11.
             */
            public static final int NO_ERROR = 0;
            public static final int BLOCKED_CELL = 1;
            public static final int BLOCKED_PAUSED = 2;
            public static final int BLOCKED_BATTERY = 3;
            public static final int BLOCKED_HEADROOM = 4;
            public static final int BLOCKED_STORAGE = 5;
            public static final int BLOCKED_ERROR_HTTP = 6;
            public static final int BLOCKED_NETWORK = 7;
            public static final int ERROR_FILE = 8;
            public static final int ERROR_FILE_MIME_TYPE = 9;
            public static final int ERROR_FILE_EXPECTED_SIZE = 10;
            public static final int ERRORS_MAXED = 12;
            public static final int ERROR_EXPIRED = 13;
            public static final int ERROR_UNKNOWN = 14;
            public static final int PRIORITY_CHANGE = 15;
            public static final int FILE_REMOVED = 16;
            public static final int FILE_EXPIRED = 17;
            public static final int BLOCKED_AUTHENTICATION = 18;
            public static final int DENIED_MAX_DEVICE_DOWNLOADS = 19;
            public static final int ERROR_DOWNLOAD_DENIED_ACCOUNT = 20;
            public static final int ERROR_DOWNLOAD_DENIED_ASSETS = 21;
            public static final int BLOCKED_AWAITING_PERMISSION = 22;
            public static final int DENIED_EXTERNAL_POLICY = 23;
            public static final int BLOCKED_DOWNLOAD_DENIED_COPIES = 24;
            public static final int ERROR_FILESYSTEM_UNAVAILABLE = 25;
            public static final int ERROR_FILE_PERMISSIONS = 26;
            public static final int BLOCKED_EXTERNAL_SIMULTANEOUS_DOWNLOADS = 27;

        }
    }

    /* The package name of the SDK clients - needs to be used throughout the SDK */
    public static final String CLIENT_PACKAGE = "com.briridor.virtuososdk.client.pckg";


    /**
     * Unique ID used to identify VirtuosoService in foreground.
     */
    public static final int FOREGROUND_SERVICE_NOTIFICATION_ID = 101;

    /**
     * Setting flags
     */
    public static final class SettingFlag
    {
        /* Maximum amount of device storage to be used (MB).*/
        public static final int SETTING_MAX_STORAGE = 1;
        /* Quota start date.*/
        public static final int SETTING_QUOTA_START_DATE = 4;
        /* Amount of device storage to be used for downloading files within a time period (MB).*/
        public static final int SETTING_QUOTA = 8;
        /* Amount of space to reserve on the device for non-downloading operations (MB).*/
        public static final int SETTING_HEADROOM = 2;
        /* Battery level threshold.*/
        public static final int SETTING_BATTERY_THRESHOLD = 16;
        /* Path within the device to use for persisted download files.*/
        public static final int SETTING_DESTINATION_PATH = 32;
        /* Segment file download rate.*/
        @Deprecated
        public static final int SETTING_SEGMENT_RATE = 64;
        /* The HTTP header values which should be applied to every file download.*/
        public static final int SETTING_GLOBAL_HTTP_HEADERS = 1024;
        /* HTTP socket timeout */
        public static final int SETTING_HTTP_SOCKET_TIMEOUT = 2048;
        /* HTTP connection timeout */
        public static final int SETTING_HTTP_CONNECTION_TIMEOUT = 8192;

        /**
         * Time between progress updates.
         */
        public static final int SETTING_PROGRESS_UPDATE_TIME = 512;

        /**
         * Percent of download completion between progress updates.
         */
        public static final int SETTING_PROGRESS_UPDATE_PERCENT = 256;
        /** MIME type settings. */
        public static final int SETTING_MIME_TYPE_SETTINGS = 134217728;
        /* Maximum number of segment errors allowed */
        public static final int SETTING_MAX_SEG_ERRORS = 32768;
        /* Fastplay count */
        public static final int SETTING_FASTPLAY_COUNT = 268435456;
        /* Auto-Delete interval. */
        public static final int SETTING_AUTODELETE_INTERVAL = 201326592;
        /* Auto-Delete switch. */
        public static final int SETTING_AUTODELETE_ENABLED = 184549376;
        /* Proxy HTTP code setting */
        public static final int SETTING_PROXY_HTTP_CODE = 0x40000;
        /* Always request asset permissions */
        public static final int SETTING_ALWAYS_REQUEST_PERMISSION = 0x80000;
        /* Notify when the downloader is paused */
        public static final int SETTING_NOTIFICATION_ON_PAUSE = 0x800000;
        /* Whether DRM license renewal is enabled */
        public static final int SETTING_DRM_LICENSE_RENEWAL_ENABLED = 0x2000000;
        /**
         * Internal QA setting for DRM refresh.
         */
        public static final int SETTING_QA_10MIN_DRM_REFRESH = 0x20000000;

        /**
         * Codecs to download.
         */
        public static final int SETTING_CODECS_TO_DOWNLOAD = 0x400000;

        /**
         * Languages to download.
         */
        public static final int SETTING_LANGUAGES_TO_DOWNLOAD = 0x4000000;
        /* Mark asset as denied on DRM failure */
        public static final int SETTING_ASSET_DENIED_ON_DRM_FAIL = 0x80000000;
        /* Reset on resize */
        public static final int SETTING_RESET_ON_RESIZE = 0xB0000000;
        /* HTTP 401 external lock */
        public static final int SETTING_HTTP_401_EXTERNAL_LOCK = 0x40000000;
        /* DRM security level */
        public static final int SETTING_DRM_SECURITY_LEVEL = 0xA0000000;
        /* DRM string properties */
        public static final int SETTING_DRM_STRING_PROPERTIES = 0x90000000;
        /* Reserved flag */
        public static final int RESERVED_FLAG = 0x800000;
        /* All settings */
        public static final int SETTING_ALL = 0xFFFFFFFF;
    }

    public enum PlaylistItemStatus {
        UNINITIALIZED, NEXT_ITEM, CREATED, CREATE_IN_PROCESS, CREATE_FAILED, NOT_FOUND, USER_DELETED, AUTODOWNLOAD_CANCELLED
    }

    public enum PlaylistStatus {
        ACTIVE, AUTODOWNLOAD_CANCELLED, ASSET_CREATE_FAILED, NO_ASSETS_REMAINING
    }

    public enum PlaylistDownloadOption {
        DOWNLOAD, SKIP_TO_NEXT, TRY_AGAIN_LATER, CANCEL_DOWNLOADING
    }

    /**
     * File segment types
     */
    public static final class FileSegmentType {
        public static final int FILE_SEGMENT_TYPE_VIDEO = 2;
        public static final int FILE_SEGMENT_TYPE_AUDIO = 3;
        public static final int FILE_SEGMENT_TYPE_SUBTITLES = 4;
        public static final int FILE_SEGMENT_TYPE_CC = 5;
        public static final int FILE_SEGMENT_TYPE_INIT = 6;
        public static final int FILE_SEGMENT_TYPE_LICENSE = 7;
        public static final int FILE_SEGMENT_TYPE_IFRAME = 8;
        public static final int FILE_SEGMENT_TYPE_ANCILLARY = 9;
    }

    public static final class BackplaneResult
    {
        public static final int SUCCESS = 0;
        public static final int FAILURE = 1;
        public static final int DEVICE_NOT_REGISTERED = 2;
        public static final int DOWNLOAD_LIMIT_REACHED = 3;
        public static final int INVALID_CREDENTIALS = 4;
        public static final int INVALID_LICENSE = 5;
        public static final int MAXIMUM_ENABLEMENT_REACHED = 6;
    }

    /**
     * NOT_SUPPORTED is negative, while OK is 0.
     */
    public static final class AdmPushServiceAvailability {
        public static final int OK = 0;
        public static final int NOT_SUPPORTED = -1;
    }

    public static final class PushService {
        public static final int NO_PUSH = 0;
        public static final int ADM_PUSH = 1;
        public static final int FCM_PUSH = 2;
    }

    /* Reasons the engine is blocked. */
    public static final class EngineBlockedReason
    {
        /**
         * Each reason is a distinct bit, so reasons combine with OR. Example: POWER | DISK_FULL =
         * 0x5.
         */
        public static final int POWER = 0x1;
        public static final int NETWORK = 0x2;
        public static final int DISK_FULL = 0x4;
        public static final int DISK_UNAVAILABLE = 0x8;
        public static final int DISK_PERMISSION = 0x10;
        public static final int PERMISSIONS = 0x20;
    }

    public static final class EngineStatus
    {
        public static final int DOWNLOADING = 0;
        public static final int IDLE = 1;
        public static final int PAUSED = 2;
        public static final int DISABLED = 3;
        public static final int BLOCKED = 4;
        public static final int ERROR = 5;
        public static final int AUTH_FAILURE = 6;
    }

    /**
     * States the asset can be in
     */
    public static final class AssetActionState {
        public static final int ASSET_OK = 0;
        public static final int ASSET_DELETING = 1;
        public static final int ASSET_EXPIRING = 2;
        public static final int ASSET_UNDEFINED = 3;
    }

    public static final class BackplaneCallbackType
    {
        public static final int REMOTE_WIPE = 0;
        public static final int SYNC = 1;
        public static final int REGISTER = 2;
        public static final int VALIDATE = 3;
        public static final int UNREGISTER = 4;
        public static final int NAME_CHANGE = 5;
        public static final int DOWNLOAD_ENABLEMENT_CHANGE = 6;
        public static final int DEVICE_UNREGISTERED = 7;
        public static final int EXTERNAL_ID_CHANGE = 8;
    }

    /**
     * Delegates to the common process utilities.
     */
    public static String getAppProcessName(Context context) {
        return CommonUtil.ProcessUtilities.getAppProcessName(context);
    }
}
