package com.briridor.virtuososdk.utility;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.briridor.common.utility.DiskUtils;
import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.client.IBackgroundProcessingManager;
import com.briridor.virtuososdk.client.IForegroundNotificationProvider;
import com.briridor.virtuososdk.dagger.ContextModule;
import com.briridor.virtuososdk.dagger.DaggerVirtuosoContextComponent;
import com.briridor.virtuososdk.dagger.VirtuosoContextComponent;
import com.briridor.virtuososdk.dagger.VirtuosoDIAssetHelper;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.service.VirtuosoServiceStarter;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.List;

/**
 * The download SDK's process-wide helpers: its application context and DI component, the
 * manifest's settings for it, and the checks its client and service share.
 */
public final class CommonUtil {
    /** Manifest meta-data naming the app's IForegroundNotificationProvider class. */
    public static final String NOTIFICATION_PROVIDER_KEY = "com.briridor.virtuososdk.client.notification_provider";

    /** The segmented asset the proxy plays, and when it began to (in seconds). */
    public static IEngVSegmentedFile currentPlayingAsset;
    public static long segTimestamp;

    private static Context applicationContext;
    private static VirtuosoContextComponent diComponent;
    private static Handler postHandler;

    private CommonUtil() {
    }

    /** The SDK's settings in the application's manifest meta-data. */
    public static final class ManifestSettingsHelper {
        /** The authority of the app's provider for the SDK, also the prefix of its broadcasts. */
        public final String currentAuthority;
        public final boolean adsFeatureEnabled;
        public final boolean playlistFeatureEnabled;
        public final boolean httpProxyEnabled;
        public final boolean blockOnErrorEnabled;
        /** The backplane is not used. */
        public final boolean bpDisabled;
        /** Several assets may have the same asset id. */
        public final boolean duplicateAssetAllowed;

        ManifestSettingsHelper(Bundle metaData) {
            Bundle m = metaData != null ? metaData : new Bundle();
            currentAuthority = m.getString("com.briridor.virtuososdk.client.pckg");
            adsFeatureEnabled = m.getBoolean("com.briridor.virtuososdk.client.ads_enabled", false);
            playlistFeatureEnabled = m.getBoolean("com.briridor.virtuososdk.client.playlists_enabled", false);
            httpProxyEnabled = m.getBoolean("com.briridor.virtuososdk.client.http_proxy_enabled", false);
            blockOnErrorEnabled = m.getBoolean("com.briridor.virtuososdk.client.block_on_error", false);
            bpDisabled = m.getBoolean("com.briridor.virtuososdk.client.backplane_disabled", false);
            duplicateAssetAllowed = m.getBoolean("com.briridor.virtuososdk.client.duplicate_asset_allowed", false);
        }
    }

    private static Bundle metaData(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData != null ? info.metaData : new Bundle();
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Cannot retrieve SDK authority", e);
        }
    }

    public static ManifestSettingsHelper getSettingsHelper() {
        return new ManifestSettingsHelper(metaData(getApplicationContext()));
    }

    public static String getAuthority(Context context) {
        return new ManifestSettingsHelper(metaData(context)).currentAuthority;
    }

    public static boolean getBackplaneIsDisabledInManifest(Context context) {
        return new ManifestSettingsHelper(metaData(context)).bpDisabled;
    }

    public static synchronized void setApplicationContext(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static synchronized Context getApplicationContext() {
        return applicationContext;
    }

    /** Sets the SDK up in this process: its application context and its DI component. */
    public static void initializeSDK(Context context) {
        setApplicationContext(context);
        getDIContextComponent();
    }

    /** The one DI component of the process, built on first use. */
    public static synchronized VirtuosoContextComponent getDIContextComponent() {
        if (diComponent == null) {
            diComponent = DaggerVirtuosoContextComponent.builder().contextModule(new ContextModule(applicationContext)).build();
        }
        return diComponent;
    }

    public static VirtuosoDIAssetHelper getDIAssetHelper() {
        return new VirtuosoDIAssetHelper();
    }

    /** Runs the task on the SDK's own thread, off the main thread (where the database may not be used). */
    public static void post(Runnable task) {
        synchronized (CommonUtil.class) {
            if (postHandler == null) {
                HandlerThread thread = new HandlerThread("VirtuosoPost");
                thread.start();
                postHandler = new Handler(thread.getLooper());
            }
        }
        postHandler.post(task);
    }

    /** The app's VirtuosoServiceStarter: its receiver for the SDK's restart broadcast. */
    @SuppressWarnings("unchecked")
    public static Class<? extends VirtuosoServiceStarter> appsServiceStarterClass(Context context) {
        Intent restart = new Intent("virtuoso.intent.action.RESTART_SERVICE").setPackage(context.getPackageName());
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(restart, 0);
        for (ResolveInfo info : receivers) {
            try {
                Class<?> c = Class.forName(info.activityInfo.name);
                if (VirtuosoServiceStarter.class.isAssignableFrom(c)) return (Class<? extends VirtuosoServiceStarter>) c;
            } catch (ClassNotFoundException e) {
                Logger.w("Service starter class not found: " + info.activityInfo.name);
            }
        }
        return null;
    }

    /** The app's notification provider for the download service, made and prepared. */
    public static IForegroundNotificationProvider getNotificationProvider(Context context) {
        String name = metaData(context).getString(NOTIFICATION_PROVIDER_KEY);
        if (TextUtils.isEmpty(name)) return null;
        try {
            IForegroundNotificationProvider provider = (IForegroundNotificationProvider) Class.forName(name).getDeclaredConstructor().newInstance();
            provider.prepareNotificationProvider(context.getApplicationContext());
            return provider;
        } catch (ReflectiveOperationException | ClassCastException e) {
            Logger.e("Cannot make the notification provider " + name, e);
            return null;
        }
    }

    /** The app's background processing manager, named by the manifest meta-data
     * com.briridor.virtuososdk.client.background_processing_manager; null without one. */
    public static IBackgroundProcessingManager getBackgroundProcessingManager(Context context) {
        String name = metaData(context).getString("com.briridor.virtuososdk.client.background_processing_manager");
        if (TextUtils.isEmpty(name)) return null;
        try {
            return (IBackgroundProcessingManager) Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            Logger.e("Cannot make the background processing manager " + name, e);
            return null;
        }
    }

    /** Whether no process of the app is in the foreground. */
    public static boolean appIsInBackground(Context context) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE;
    }

    /** Whether the manifest declares the download service exported. */
    public static boolean isExported(Context context) {
        try {
            return context.getPackageManager().getServiceInfo(new ComponentName(context, VirtuosoService.class), 0).exported;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Keeps cookies across the SDK's requests. */
    public static void checkCookieHandler(Context context) {
        if (CookieHandler.getDefault() == null) CookieHandler.setDefault(new CookieManager());
    }

    /**
     * The download error code of the SDK's own that a server gave for a failed request, or -1: the
     * servers here give none, so the failure is an HTTP error (3).
     */
    public static int checkCustomServerErrors(java.net.HttpURLConnection connection) {
        return -1;
    }

    /** Whether the name is a UUID. */
    public static boolean isUUID(String name) {
        try {
            return name != null && java.util.UUID.fromString(name).toString().equalsIgnoreCase(name);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static double toMbytes(long bytes) {
        return bytes / (1024.0 * 1024.0);
    }

    /** Cellular bytes used in the current quota period. */
    public static long usedCellQuota(IRegistryInstance registry) {
        String used = registry.get("cell_quota_used");
        try {
            return TextUtils.isEmpty(used) ? 0 : Long.parseLong(used);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Whether cellular data is left in the quota (in MB; negative is unlimited). */
    public static boolean cellularDataQuotaOK(IInternalSettings settings, IRegistryInstance registry) {
        long quota = settings.getCellularDataQuota();
        return quota < 0 || toMbytes(usedCellQuota(registry)) < quota;
    }

    /** Whether storage is left for downloads. */
    public static boolean diskStatusIsOkay(ClientStorageInfo storageInfo) {
        storageInfo.update();
        return storageInfo.getAvailable() > 0;
    }

    /** The backplane's response code as the result the app's observers compare (Common.BackplaneResult). */
    public static int backplaneResponseCodeToResult(int code) {
        switch (code) {
            case 0:
                return 0;
            case -5:
                return 2;
            case -6:
                return 3;
            case -3:
                return 4;
            case 5:
                return 5;
            case -11:
                return 6;
            default:
                return 1;
        }
    }

    /** The SDK's folders under the destination path. */
    public static final class Directory {
        private Directory() {
        }

        public static boolean createRoot(Context context, String path, boolean absolute) {
            String root = DiskUtils.INSTANCE.getRoot(context, path, absolute);
            return !TextUtils.isEmpty(root) && DiskUtils.INSTANCE.mkdirs(new File(root)) && DiskUtils.INSTANCE.createNoMediaFile(context, path, absolute);
        }

        public static boolean createMediaRoot(Context context, String path, boolean absolute) {
            String root = DiskUtils.INSTANCE.getRoot(context, path, absolute);
            return !TextUtils.isEmpty(root) && DiskUtils.INSTANCE.mkdirs(new File(root, DiskUtils.MEDIA_ROOT));
        }

        public static boolean createAdMediaRoot(Context context, String path, boolean absolute) {
            String root = DiskUtils.INSTANCE.getRoot(context, path, absolute);
            return !TextUtils.isEmpty(root) && DiskUtils.INSTANCE.mkdirs(new File(root, DiskUtils.MEDIA_ROOT + "/" + DiskUtils.AD_MEDIA_ROOT));
        }

        /** Where downloads go; empty while the storage is unavailable. */
        public static String getExpectedMediaPath(Context context, String path, boolean absolute) {
            return DiskUtils.INSTANCE.getDownloadMediaRoot(context, path, absolute);
        }
    }

    /** The network checks of the download engine. */
    public static final class NetworkHelpers {
        private NetworkHelpers() {
        }

        public static boolean networkStatusOK(Context context, boolean cellularDataQuotaOK) {
            return com.briridor.common.utility.CommonUtil.NetworkHelpers.INSTANCE.networkStatusOK(context, cellularDataQuotaOK);
        }
    }
}
