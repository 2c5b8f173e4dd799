/*
 * Runs downloads on one named worker thread: the service, the monitors and a queue content
 * observer all call checkQueue, which starts runQueue when none runs or sets wake so the running
 * pass loops once more. Each step of downloadNext checks the session, takes the queue's head from
 * the item provider, checks battery, storage and network, gets the backplane's permission once,
 * then downloads a plain file or, for content type 4, the segment files. Status and sizes go to
 * the files table through update, which stamps modifyTime, and steps go to clients through the
 * progress manager. The volatile paused and interrupt flags are read after each buffer to end a
 * transfer early.
 */
package com.briridor.virtuososdk.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.briridor.common.comms.internal.ServerResponse;
import com.briridor.common.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.common.repository.interfaces.IEventRepository;
import com.briridor.common.utility.CommonUtil;
import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.Common.Notifications;
import com.briridor.virtuososdk.Common.Notifications.DownloadStopReason;
import com.briridor.virtuososdk.ads.vast.VirtuosoAdMediaFile;
import com.briridor.virtuososdk.backplane.DownloadServerComms;
import com.briridor.virtuososdk.backplane.data.AssetPermissionResponse;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.database.impl.provider.File;
import com.briridor.virtuososdk.database.impl.provider.FileSegment;
import com.briridor.virtuososdk.database.impl.provider.OutstandingDownloadEnds;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalServerSettings;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.internal.interfaces.ISegmentQueryResult;
import com.briridor.virtuososdk.internal.interfaces.downloader.IDownloadProgressObserver;
import com.briridor.virtuososdk.internal.interfaces.downloader.IDownloader;
import com.briridor.virtuososdk.internal.interfaces.downloader.IDownloaderCleanupObserver;
import com.briridor.virtuososdk.internal.interfaces.downloader.ISecondaryDownloaderObserver;
import com.briridor.virtuososdk.monitor.IBatteryMonitor;
import com.briridor.virtuososdk.monitor.IConnectivityMonitor;
import com.briridor.virtuososdk.service.VirtuosoProxyDispatcher;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The download engine: takes the queue's items, one at a time, from the item provider and
 * downloads each file asset over HTTP(S) from its URL into the SDK's media folder, or each
 * segmented asset's segment files, with the global request headers, resuming a partial file; and,
 * beside the queue, the ad media files handed to it. It writes size, progress, status and completion to
 * the provider and reports each step through the progress manager (clients and notification).
 * Nothing is downloaded while the device has no valid download session (licence), the engine is
 * paused, or the battery, storage, network or cell quota forbid it; the backplane must permit
 * each asset's download first. An item that fails goes to the end of the queue and is given up
 * after MAX_DOWNLOAD_ERRORS errors.
 */
public class DownloaderImpl implements IDownloader {
    /** Errors after which an item is given up. */
    public static final int MAX_DOWNLOAD_ERRORS = 3;

    /**
     * Engine states sent as engineStatus by broadcastStatus; state() picks one of these four.
     */
    private static final int DOWNLOADING = 0;
    private static final int IDLE = 1;
    private static final int PAUSED = 2;
    private static final int BLOCKED = 4;

    /** Asset statuses (see IEventRepository.AssetDownloadStatus). */
    private static final int STATUS_QUEUED = 1;
    /**
     * Written both to the asset's status column and to each segment row's downloadStatus.
     */
    private static final int STATUS_DOWNLOADING = 2;
    private static final int STATUS_ERROR = 3;
    /**
     * A segment row with this status is counted as done and not downloaded again.
     */
    private static final int STATUS_COMPLETE = 10;

    /** Progress is reported at most this often, and at each whole percent step below. */
    private static final long PROGRESS_INTERVAL_MS = 1000;
    /**
     * A progress report goes out once a second has passed or the percent has risen by this much:
     * last reported at 10%, a buffer that reaches 15% reports at once.
     */
    private static final int PROGRESS_PERCENT = 5;

    private final Context context;
    private final String authority;
    private final DownloadProgressManager progressManager;
    private final DownloadAssetProvider itemProvider;
    private final IBatteryMonitor batteryMonitor;
    private final IInternalSettings settings;
    private final IInternalServerSettings serverSettings;
    private final IRegistryInstance registry;
    private final IInternalAssetManager assetManager;
    /**
     * Shared base client; open derives a client per request with the current timeouts, which
     * shares the base client's connection pool.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();
    /**
     * One thread, so transfers never overlap; the running flag also keeps at most one runQueue
     * task submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> new Thread(r, "VirtuosoDownloader"));
    /**
     * Guards running and wake, so a checkQueue racing a pass's end cannot be lost.
     */
    private final Object lock = new Object();
    /**
     * True from the moment a runQueue task is submitted until its loop ends.
     */
    private boolean running;
    /**
     * Set when checkQueue arrives during a pass, so the pass loops again instead of ending.
     */
    private boolean wake;
    private volatile boolean paused;
    private volatile boolean initialized;
    private volatile boolean downloading;
    /** Set to stop the current transfer at its next read (pause, removal, setting change). */
    private volatile boolean interrupt;
    /**
     * Starts at -1, which no state equals, so the first state check always broadcasts.
     */
    private volatile int lastState = -1;
    /** The stop reason last reported while nothing downloads, so it is told once. */
    private volatile int lastStopReason = -1;
    /**
     * Written by setClientConfiguration from any thread and read on the worker in open, hence
     * volatile.
     */
    private volatile Bundle requestHeaders;
    private volatile int connectionTimeout;
    private volatile int socketTimeout;
    /**
     * Reset at the start of each read call; throttle paces against these, and mbs reports from
     * them.
     */
    private volatile long transferStart;
    private volatile long transferBytes;
    /** Wakes the engine when the queue changes (assets queued, or the licence verified again). */
    private final ContentObserver queueObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            // With no handler, onChange runs on whatever thread delivers the change, so it only
            // calls the lock-guarded checkQueue.
            checkQueue();
        }
    };

    public DownloaderImpl(Context context, String authority, DownloadProgressManager progressManager, DownloadAssetProvider itemProvider,
                          IBatteryMonitor batteryMonitor, IInternalSettings settings, IInternalServerSettings serverSettings,
                          IRegistryInstance registry, IEventRepository eventRepository, IInternalAssetManager assetManager) {
        this.context = context;
        this.authority = authority;
        this.progressManager = progressManager;
        this.itemProvider = itemProvider;
        this.batteryMonitor = batteryMonitor;
        this.settings = settings;
        this.serverSettings = serverSettings;
        this.registry = registry;
        this.assetManager = assetManager;
        // A stored start state of "2", the PAUSED number, starts the engine paused.
        this.paused = "2".equals(registry.get("downloader_init_state"));
        // Seeds the headers and timeouts; open reloads them from the settings before each request
        // anyway.
        setClientConfiguration(settings.getGlobalRequestHeaders(), settings.getHTTPConnectionTimeout(), settings.getHTTPSocketTimeout());
    }

    @Override
    public int state() {
        // Paused wins over blocked, and blocked over downloading or idle.
        if (paused) return PAUSED;
        if (!sessionValid()) return BLOCKED;
        return downloading ? DOWNLOADING : IDLE;
    }

    /** Whether the device may download: registered, downloads enabled and its licence valid. */
    private boolean sessionValid() {
        // All three must hold: authentication status 1, downloads enabled by the backplane, and a
        // valid download session.
        return serverSettings.getAuthenticationStatus() == 1 && serverSettings.getDownloadEnabled() && serverSettings.hasValidDownloadSession();
    }

    @Override
    public void broadcastStatus() {
        int state = state();
        // Recorded before broadcasting so stateMayHaveChanged compares against what clients last
        // heard.
        lastState = state;
        Bundle b = new Bundle();
        b.putInt("engineStatus", state);
        CommonUtil.Broadcasts.sendBroadcast(authority + ".virtuoso.intent.action.ENGINE_STATUS_UPDATE", b, VirtuosoContentBox.ClientMessageReceiver.class);
    }

    private void stateMayHaveChanged() {
        // Broadcasts only on a change, so repeated checks do not flood clients.
        if (state() != lastState) broadcastStatus();
    }

    /** Runs the queue on the engine's thread, or has the running pass look at it again. */
    private void checkQueue() {
        synchronized (lock) {
            // A pass is already submitted or running: flag it to look at the queue again rather
            // than start a second one.
            if (running) {
                wake = true;
                return;
            }
            // Before InitializationComplete or while paused nothing is submitted, and only the
            // state is checked.
            if (!initialized || paused) {
                running = false;
            } else {
                running = true;
                worker.execute(this::runQueue);
                return;
            }
        }
        // Reached only when no pass was started; a started pass checks the state when its loop
        // ends.
        stateMayHaveChanged();
    }

    private void runQueue() {
        while (true) {
            synchronized (lock) {
                // Cleared before the step so a checkQueue arriving during it is seen at the end of
                // this iteration.
                wake = false;
            }
            boolean more = false;
            try {
                // downloadNext runs only while initialized and not paused; a RuntimeException is
                // logged and leaves more false, so the loop ends unless woken.
                more = initialized && !paused && downloadNext();
            } catch (RuntimeException e) {
                Logger.e("Download engine failure", e);
            }
            synchronized (lock) {
                // Both flags are read under the lock: a checkQueue either set wake before this
                // check or will see running false and submit a new pass.
                if (!more && !wake) {
                    running = false;
                    break;
                }
            }
        }
        stateMayHaveChanged();
    }

    /** Downloads the queue's next item; false when there is none or nothing may download now. */
    private boolean downloadNext() {
        // Blocked session: nothing is downloaded, but clients are told once if an asset is
        // waiting.
        if (!sessionValid()) {
            // Told while the service still shows its notification; then the item provider lets
            // the service leave the foreground (or end a background request).
            IAsset next = (IAsset) assetManager.getDownloadQueue().getNextDownload();
            // With an empty queue there is nothing to report, and lastStopReason resets to -1.
            int stop = next == null ? -1 : DownloadStopReason.BLOCKED_AUTHENTICATION;
            // Told only when the reason differs from the last one told, so repeated passes stay
            // quiet.
            if (stop >= 0 && stop != lastStopReason) progressManager.notify(Notifications.INTENT_NOTIFICATION_DOWNLOAD_STOPPED, next, stop);
            lastStopReason = stop;
            // The returned bundle is not used.
            itemProvider.getItemBundle();
            return false;
        }
        Bundle item = itemProvider.getItemBundle();
        if (item == null) {
            // Reset so that a block after new items arrive is told again.
            lastStopReason = -1;
            return false;
        }
        ContentValues row = item.getParcelable("virtuoso_file");
        int id = row.getAsInteger(File.FileColumns._ID);
        // Battery, storage, network and cell quota are checked per item, after the queue's head is
        // known.
        int stop = blockingReason();
        if (stop >= 0) {
            if (stop != lastStopReason) progressManager.notify(Notifications.INTENT_NOTIFICATION_DOWNLOAD_STOPPED, asset(id), stop);
            lastStopReason = stop;
            IDownloadProgressObserver observer = progressManager.progressObserver();
            // When storage blocks, the service is asked to look for freed storage and retry.
            if (stop == DownloadStopReason.BLOCKED_STORAGE && observer != null) observer.checkStorageForRetry();
            return false;
        }
        lastStopReason = -1;
        // A refused asset is already off the queue, so true lets the loop take the next item.
        if (!permitted(row, id)) return true;
        // A stop requested for an earlier item must not end this one, so the flag is cleared just
        // before the transfer.
        interrupt = false;
        // Lets state() report DOWNLOADING and mbs report throughput until the finally block clears
        // it.
        downloading = true;
        stateMayHaveChanged();
        try {
            // Content type 4 takes the segment path; any other type downloads a single file.
            if (Integer.valueOf(4).equals(row.getAsInteger(File.FileColumns.CONTENT_TYPE))) transferSegments(row, id);
            else transfer(row, id);
        } catch (IOException e) {
            // Network errors and bodies cut short both land here and count toward
            // MAX_DOWNLOAD_ERRORS.
            failed(id, row, DownloadStopReason.BLOCKED_NETWORK, e.toString());
        } finally {
            downloading = false;
        }
        // True after any attempt, finished, stopped or failed, so runQueue asks for the next item;
        // a stopped transfer ends the loop through the paused check or a later blocking reason.
        return true;
    }

    /** Why nothing may download now (a DownloadStopReason), or -1. */
    private int blockingReason() {
        // A threshold of 0.2 becomes 20; a level of 15 while not charging blocks downloads, while
        // charging never blocks on battery.
        int level = batteryMonitor.getLevel();
        // A level below 0 is not known yet (no battery broadcast).
        if (!batteryMonitor.isCharging() && level >= 0 && level < settings.getBatteryThresholdAsInt()) return DownloadStopReason.BLOCKED_BATTERY;
        IDownloadProgressObserver observer = progressManager.progressObserver();
        // The service measures storage anew before the storage info is read below.
        if (observer != null) observer.updateStorage();
        if (!com.briridor.virtuososdk.utility.CommonUtil.diskStatusIsOkay(itemProvider.storageInfo)) return DownloadStopReason.BLOCKED_STORAGE;
        // The quota result is passed into the network check, which decides whether cellular may be
        // used; a failure is reported as a cell block only when the quota is spent.
        boolean quotaOK = com.briridor.virtuososdk.utility.CommonUtil.cellularDataQuotaOK(settings, registry);
        if (!com.briridor.virtuososdk.utility.CommonUtil.NetworkHelpers.networkStatusOK(context, quotaOK)) {
            return quotaOK ? DownloadStopReason.BLOCKED_NETWORK : DownloadStopReason.BLOCKED_CELL;
        }
        return -1;
    }

    /**
     * Asks the backplane for the asset's download permission, once. A refusal blocks the asset
     * with the backplane's status and takes it off the queue.
     */
    private boolean permitted(ContentValues row, int id) {
        // Any stored response, permitted or not, skips the request, so the backplane is asked once
        // per asset.
        if (row.getAsString("downloadPermissionResponse") != null) return true;
        // No stored limit is sent as -1.
        Integer limit = row.getAsInteger("assetDownloadLimit");
        AssetPermissionResponse permission;
        try {
            ServerResponse response = DownloadServerComms.downloadStart(context, row.getAsString(File.FileColumns.ASSET_ID),
                    row.getAsString(File.FileColumns.UUID), limit == null ? -1 : limit);
            permission = new AssetPermissionResponse(response);
        } catch (RuntimeException e) {
            Logger.e("Download permission request failed", e);
            // A failed request is replaced by a response built from a fixed code, which is stored
            // like any other and so is final for the asset.
            permission = new AssetPermissionResponse(-10000);
        }
        ContentValues values = new ContentValues();
        values.put("downloadPermissionResponse", permission.getSourceJson());
        // A refusal records the backplane's asset status and takes the asset off the queue in the
        // same update.
        if (!permission.isPermitted()) {
            values.put(File.FileColumns.DOWNLOAD_STATUS, permission.getAssetStatus());
            values.put(File.FileColumns.QUEUE_POSITION, 0);
        }
        // Stored before the outcome is acted on, so a crash after this does not ask again.
        update(id, values);
        if (permission.isPermitted()) return true;
        if (Logger.shouldLog(4)) Logger.i("Download of " + row.getAsString(File.FileColumns.ASSET_ID) + " refused: " + permission.friendlyName());
        // The status chooses the stop reason clients see, as mapped below.
        progressManager.notify(Notifications.INTENT_NOTIFICATION_DOWNLOAD_STOPPED, asset(id), stopReasonForPermission(permission.getAssetStatus()));
        return false;
    }

    /**
     * Statuses 13, 14, 16 and 17 map to their own stop reasons; any other status is reported as
     * awaiting permission.
     */
    private static int stopReasonForPermission(int assetStatus) {
        switch (assetStatus) {
            case 13:
                return DownloadStopReason.ERROR_DOWNLOAD_DENIED_ACCOUNT;
            case 14:
                return DownloadStopReason.ERROR_DOWNLOAD_DENIED_ASSETS;
            case 16:
                return DownloadStopReason.DENIED_EXTERNAL_POLICY;
            case 17:
                return DownloadStopReason.BLOCKED_DOWNLOAD_DENIED_COPIES;
            default:
                return DownloadStopReason.BLOCKED_AWAITING_PERMISSION;
        }
    }

    /** Downloads the file, from where a partial file ends when the server serves ranges. */
    private void transfer(ContentValues row, int id) throws IOException {
        String path = row.getAsString(File.FileColumns.FILE_PATH);
        if (TextUtils.isEmpty(path)) {
            // An asset with no stored path gets one under the media folder chosen by the
            // destination settings.
            String root = com.briridor.virtuososdk.utility.CommonUtil.Directory.getExpectedMediaPath(context, settings.getDestinationPath(), settings.destinationPathIsAbsolute());
            if (TextUtils.isEmpty(root)) {
                failed(id, row, DownloadStopReason.ERROR_FILESYSTEM_UNAVAILABLE, "no media folder");
                return;
            }
            String name = Uri.parse(row.getAsString("assetUrl")).getLastPathSegment();
            String extension = name != null && name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.')) : "";
            path = new java.io.File(root, row.getAsString(File.FileColumns.UUID) + extension).getPath();
        }
        java.io.File file = new java.io.File(path);
        java.io.File folder = file.getParentFile();
        // The folder is created when missing; failing that counts as an error with a
        // file-permission reason.
        if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
            failed(id, row, DownloadStopReason.ERROR_FILE_PERMISSIONS, "cannot create " + folder);
            return;
        }
        // Zero when the file does not exist, so a fresh download sends no Range header.
        long have = file.length();
        try (Response response = open(row.getAsString("assetUrl"), have)) {
            int code = response.code();
            Long expected = row.getAsLong("expectedSize");
            // 416 (range not satisfiable) means the file is already whole when its length equals
            // the expected size; it completes without reading a body.
            if (code == 416 && have > 0 && expected != null && have == expected) {
                completed(id, path, have);
                return;
            }
            // Any other code records the HTTP status on the asset and counts as an error.
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                ContentValues values = new ContentValues();
                values.put("httpStatusCode", code);
                update(id, values);
                failed(id, row, DownloadStopReason.BLOCKED_ERROR_HTTP, "HTTP " + code);
                return;
            }
            // 200 means the server ignored the Range header and sends the whole file, so writing
            // restarts at byte 0 and read overwrites rather than appends.
            if (code == HttpURLConnection.HTTP_OK) have = 0;
            long length = response.body().contentLength();
            // A partial file of 1,000 bytes plus a 9,000-byte body gives 10,000; an unknown body
            // length gives -1.
            long total = length < 0 ? -1 : have + length;
            ContentValues values = new ContentValues();
            values.put(File.FileColumns.FILE_PATH, path);
            values.put("httpStatusCode", code);
            values.put("mimeType", response.header("Content-Type"));
            values.put("contentLength", total);
            values.put("expectedSize", total);
            values.put(File.FileColumns.CURRENT_SIZE, have);
            values.put(File.FileColumns.DOWNLOAD_STATUS, STATUS_DOWNLOADING);
            update(id, values);
            progressManager.notify(Notifications.INTENT_NOTIFICATION_DOWNLOAD_START, asset(id), -1);
            // False means read already recorded the stop, so nothing more is done.
            if (!read(response.body().byteStream(), file, have, total, id, 0, total)) return;
            // The size written on completion is the file's length on disk.
            completed(id, path, file.length());
        }
    }

    /** Requests the URL with the global request headers, from byte {@code from} on when above 0. */
    private Response open(String url, long from) throws IOException {
        // Reloaded on every request so changes to headers or timeouts apply to the next file
        // without a restart.
        setClientConfiguration(settings.getGlobalRequestHeaders(), settings.getHTTPConnectionTimeout(), settings.getHTTPSocketTimeout());
        Request.Builder request = new Request.Builder().url(url);
        Bundle headers = requestHeaders;
        if (headers != null) {
            for (String key : headers.keySet()) request.header(key, headers.getString(key));
        }
        // Resumes from the partial file's length, as in bytes=1000-.
        if (from > 0) request.header("Range", "bytes=" + from + "-");
        // Timeouts come from the settings in milliseconds.
        OkHttpClient client = HTTP.newBuilder().connectTimeout(connectionTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(socketTimeout, TimeUnit.MILLISECONDS).build();
        // The caller owns the Response and closes it with try-with-resources.
        return client.newCall(request.build()).execute();
    }

    /**
     * Downloads a segmented (HLS) asset: its segment rows that are not complete (media segments,
     * keys, ancillary files), in playlist order, each to its row's file, where the proxy serves it
     * from; a row is complete once its file is. The asset's size is its files' sizes, its expected
     * size estimated from the files done. Between files it stops as a file download does (pause,
     * removal, battery, storage, network).
     */
    private void transferSegments(ContentValues row, int id) throws IOException {
        // Content type 4 rows are expected to resolve to a segmented asset here.
        IEngVSegmentedFile asset = (IEngVSegmentedFile) assetManager.get(id);
        List<IEngVirtuosoFileSegment> pending = new ArrayList<>();
        long done = 0;
        int completed = 0;
        // isRaw = 0 keeps file rows and skips raw playlist lines.
        ISegmentQueryResult rows = asset.querySegments(context, "isRaw = 0", null);
        try {
            while (rows.hasNext()) {
                IEngVirtuosoFileSegment segment = (IEngVirtuosoFileSegment) rows.next();
                // Completed rows count toward the bytes done; the rest are downloaded below in the
                // order returned.
                if (segment.getDownloadStatus() != STATUS_COMPLETE) {
                    pending.add(segment);
                } else {
                    done += (long) segment.getCurrentSize();
                    completed++;
                }
            }
        } finally {
            // Closed before any download starts.
            rows.close();
        }
        // The number of files the asset has, used to scale the expected size.
        int total = completed + pending.size();
        ContentValues values = new ContentValues();
        values.put(File.FileColumns.CURRENT_SIZE, done);
        values.put(File.FileColumns.DOWNLOAD_STATUS, STATUS_DOWNLOADING);
        // The asset's size starts at the bytes already on disk from complete files.
        update(id, values);
        progressManager.notify(Notifications.INTENT_NOTIFICATION_DOWNLOAD_START, asset(id), -1);
        for (IEngVirtuosoFileSegment segment : pending) {
            // Checked only between files; within a file read stops on pause, interruption or full
            // storage.
            if (interrupt || paused || blockingReason() >= 0) {
                stopped(id, done, false);
                return;
            }
            // With 3 of 10 files done at 30 MB the expected size is 100 MB; with none done it is
            // -1, and read reports no percent.
            long expected = completed == 0 ? -1 : done * total / completed;
            long size = transferSegment(row, id, segment, done, expected);
            // Below 0 the segment was stopped or failed, already recorded, so the asset is left as
            // it is.
            if (size < 0) return;
            done += size;
            completed++;
            values = new ContentValues();
            values.put(File.FileColumns.CURRENT_SIZE, done);
            // Re-estimated after each file from the average file size so far.
            values.put("expectedSize", done * total / completed);
            update(id, values);
            progressManager.notify(Notifications.INTENT_NOTIFICATION_DOWNLOAD_UPDATE, asset(id), -1);
        }
        // Completion records the asset row's own path and the sum of the files' sizes.
        completed(id, row.getAsString(File.FileColumns.FILE_PATH), done);
    }

    /**
     * Downloads one segment row's file, resuming one that a stop left partial; a key (a .key
     * file) is stored encrypted, as the proxy reads it. Returns its size, or -1 when it stopped or
     * failed (told).
     */
    private long transferSegment(ContentValues row, int id, IEngVirtuosoFileSegment segment, long offset, long expected) throws IOException {
        java.io.File file = new java.io.File(segment.internalFilePath());
        java.io.File folder = file.getParentFile();
        if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
            failed(id, row, DownloadStopReason.ERROR_FILE_PERMISSIONS, "cannot create " + folder);
            return -1;
        }
        // Keys are recognised by file name alone.
        boolean key = file.getName().endsWith(".key");
        // Only a non-key file left partial by a stop, its row still downloading, resumes; a key or
        // a file in any other state starts from byte 0.
        long have = !key && segment.getDownloadStatus() == STATUS_DOWNLOADING ? file.length() : 0;
        try (Response response = open(segment.getRemotePath(), have)) {
            int code = response.code();
            // The partial file is already whole when the server refuses the range and its length
            // equals the row's expected size.
            if (code == 416 && have > 0 && have == (long) segment.getExpectedSize()) return segmentCompleted(segment, file);
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                failed(id, row, DownloadStopReason.BLOCKED_ERROR_HTTP, "HTTP " + code + " for " + segment.getRemotePath());
                return -1;
            }
            // The server ignored the range, so the file is rewritten from its start.
            if (code == HttpURLConnection.HTTP_OK) have = 0;
            long length = response.body().contentLength();
            ContentValues values = new ContentValues();
            values.put("downloadStatus", STATUS_DOWNLOADING);
            values.put("mimeType", response.header("Content-Type"));
            values.put("contentLength", length < 0 ? -1 : have + length);
            updateSegment(segment, values);
            if (key) {
                try {
                    // The whole key body is read into memory, encrypted with key material from the
                    // registry, and written in one go.
                    byte[] stored = VirtuosoProxyDispatcher.SegmentCrypto.encrypt(VirtuosoProxyDispatcher.SegmentCrypto.loadKeyMaterial(registry),
                            response.body().bytes());
                    java.nio.file.Files.write(file.toPath(), stored);
                } catch (java.security.GeneralSecurityException | RuntimeException e) {
                    failed(id, row, DownloadStopReason.ERROR_FILE, "cannot store the key " + segment.getRemotePath() + ": " + e);
                    return -1;
                }
            } else if (!read(response.body().byteStream(), file, have, length < 0 ? -1 : have + length, id, offset, expected)) {
                return -1;
            }
        }
        // Reached after a key is written or a file is read to its end.
        return segmentCompleted(segment, file);
    }

    private long segmentCompleted(IEngVirtuosoFileSegment segment, java.io.File file) {
        ContentValues values = new ContentValues();
        values.put("downloadStatus", STATUS_COMPLETE);
        values.put("contentLength", file.length());
        values.put("currentSize", file.length());
        updateSegment(segment, values);
        // Returns the bytes now on disk, which the caller adds to the asset's total.
        return file.length();
    }

    private void updateSegment(IEngVirtuosoFileSegment segment, ContentValues values) {
        // Rows are addressed by their _id through the segments URI.
        context.getContentResolver().update(FileSegment.SegmentColumns.CONTENT_URI(authority), values, "_id = ?",
                new String[]{Integer.toString(segment.getId())});
    }

    /**
     * Reads the body into the file (of {@code total} bytes, -1 when unknown); false when stopped
     * before its end (pause, removal, storage). The asset's size is {@code offset} (its other
     * files) and the file's, of {@code expected}.
     */
    private boolean read(InputStream body, java.io.File file, long have, long total, int id, long offset, long expected) throws IOException {
        // The network type is taken once per file, so a switch mid-file is not counted against the
        // cell quota.
        boolean cellular = isCellular();
        long lastReport = System.currentTimeMillis();
        int lastPercent = 0;
        // A snapshot of free storage, decreased per buffer; going below zero stops the transfer.
        long storageLeft = itemProvider.storageInfo.getAvailable();
        transferStart = System.currentTimeMillis();
        transferBytes = 0;
        byte[] buffer = new byte[64 * 1024];
        // Appends only when resuming, so a fresh or restarted download overwrites any old file.
        try (InputStream in = body; OutputStream out = new FileOutputStream(file, have > 0)) {
            int n;
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
                have += n;
                transferBytes += n;
                // Each buffer read over mobile data adds its bytes to the stored cell quota usage.
                if (cellular) registry.set("cell_quota_used", Long.toString(com.briridor.virtuososdk.utility.CommonUtil.usedCellQuota(registry) + n));
                throttle();
                storageLeft -= n;
                // Checked after each buffer is written; flushing first leaves the partial file
                // matching the size recorded.
                if (interrupt || paused || storageLeft < 0) {
                    out.flush();
                    // The asset keeps its place on the queue, and only a full storage is told to
                    // clients here.
                    stopped(id, offset + have, storageLeft < 0);
                    return false;
                }
                // With 20 MB of other files, 5 MB of this one and 100 MB expected, the percent is
                // 25; an unknown expected size gives 0.
                int percent = expected > 0 ? (int) ((offset + have) * 100 / expected) : 0;
                long now = System.currentTimeMillis();
                if (now - lastReport >= PROGRESS_INTERVAL_MS || percent >= lastPercent + PROGRESS_PERCENT) {
                    ContentValues values = new ContentValues();
                    values.put(File.FileColumns.CURRENT_SIZE, offset + have);
                    update(id, values);
                    progressManager.notify(Notifications.INTENT_NOTIFICATION_DOWNLOAD_UPDATE, asset(id), -1);
                    lastReport = now;
                    lastPercent = percent;
                }
            }
        }
        // A body that ends short of its known length becomes an IOException, counted as a network
        // error by downloadNext.
        if (total >= 0 && have != total) throw new IOException("Connection closed at " + have + " of " + total + " bytes");
        return true;
    }

    /** Keeps the transfer at the throttle (in KB/s; 0 is none). */
    private void throttle() {
        int throttle = settings.getDownloadThrottle();
        if (throttle <= 0) return;
        // At 512 KB/s, 1 MB sent is due 2,000 ms after the start; if only 1,500 ms have passed,
        // the thread sleeps 500 ms.
        long due = transferStart + transferBytes * 1000 / (throttle * 1024L);
        long wait = due - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                // Restores the interrupt status so the worker's shutdown or other interruption is
                // not lost.
                Thread.currentThread().interrupt();
            }
        }
    }

    private boolean isCellular() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // Only the active network counts; without a connectivity service or network it is not
        // cellular.
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /** Keeps the partial file for a later resume; the item stays queued. */
    private void stopped(int id, long have, boolean storageFull) {
        ContentValues values = new ContentValues();
        values.put(File.FileColumns.CURRENT_SIZE, have);
        // The status goes back to queued while the queue position is left as it was, so the item
        // is taken again on resume.
        values.put(File.FileColumns.DOWNLOAD_STATUS, STATUS_QUEUED);
        update(id, values);
        if (storageFull) {
            // Pause is told by Pause itself, so only a full storage is told here.
            progressManager.notify(Notifications.INTENT_NOTIFICATION_DOWNLOAD_STOPPED, asset(id), DownloadStopReason.BLOCKED_STORAGE);
        }
    }

    private void completed(int id, String path, long size) {
        ContentValues values = new ContentValues();
        values.put(File.FileColumns.FILE_PATH, path);
        values.put(File.FileColumns.CURRENT_SIZE, size);
        values.put("contentLength", size);
        values.put("expectedSize", size);
        values.put(File.FileColumns.DOWNLOAD_STATUS, STATUS_COMPLETE);
        // Queue position 0 takes the finished asset off the queue.
        values.put(File.FileColumns.QUEUE_POSITION, 0);
        values.put("completeTime", System.currentTimeMillis() / 1000);
        update(id, values);
        IAsset asset = asset(id);
        progressManager.notify(Notifications.INTENT_NOTIFICATION_DOWNLOAD_COMPLETE, asset, -1);
        // The download end is recorded for reporting and the backplane told only when the asset
        // can be loaded.
        if (asset != null) {
            ContentValues end = new ContentValues();
            end.put("assetId", asset.getAssetId());
            end.put("uuid", asset.getUuid());
            end.put("reason", "complete");
            context.getContentResolver().insert(OutstandingDownloadEnds.Columns.CONTENT_URI(authority), end);
            DownloadServerComms.downloadComplete(context);
        }
    }

    /**
     * Counts the error; the item goes to the end of the queue, or, at MAX_DOWNLOAD_ERRORS, off it
     * with the error status, told to the clients with the reason.
     */
    private void failed(int id, ContentValues row, int reason, String error) {
        // Read from the row taken at the start of the attempt, so errors within one attempt count
        // once.
        Integer count = row.getAsInteger("errorCount");
        int errors = (count == null ? 0 : count) + 1;
        Logger.w("Download of " + row.getAsString(File.FileColumns.ASSET_ID) + " failed (" + errors + "): " + error);
        ContentValues values = new ContentValues();
        values.put("errorCount", errors);
        // With 2 errors stored, a third gives the error status and takes the item off the queue.
        if (errors >= MAX_DOWNLOAD_ERRORS) {
            values.put(File.FileColumns.DOWNLOAD_STATUS, STATUS_ERROR);
            values.put(File.FileColumns.QUEUE_POSITION, 0);
        } else {
            values.put(File.FileColumns.DOWNLOAD_STATUS, STATUS_QUEUED);
            // The queue size plus one puts the item after every other queued item.
            values.put(File.FileColumns.QUEUE_POSITION, assetManager.getQueue().size() + 1);
        }
        update(id, values);
        // Only a final failure is told to clients; earlier ones are retried quietly.
        if (errors >= MAX_DOWNLOAD_ERRORS) progressManager.notify(Notifications.INTENT_NOTIFICATION_DOWNLOAD_STOPPED, asset(id), reason);
    }

    private void update(int id, ContentValues values) {
        // Every asset update also stamps the modify time in seconds.
        values.put("modifyTime", System.currentTimeMillis() / 1000);
        context.getContentResolver().update(File.FileColumns.CONTENT_URI(authority), values, "_id = ?", new String[]{Integer.toString(id)});
    }

    private IAsset asset(int id) {
        return (IAsset) assetManager.get(id);
    }

    @Override
    public void Pause() {
        // paused keeps new items from starting, and interrupt ends the current transfer at its
        // next buffer.
        paused = true;
        interrupt = true;
        progressManager.notify(Notifications.INTENT_NOTIFICATION_DOWNLOADS_PAUSED, null, DownloadStopReason.BLOCKED_PAUSED);
        stateMayHaveChanged();
    }

    @Override
    public void Resume() {
        // Clearing paused before checkQueue lets a new pass start.
        paused = false;
        checkQueue();
        stateMayHaveChanged();
    }

    @Override
    public void NewItem() {
        checkQueue();
    }

    @Override
    public void PauseItem(int id) {
        // Stops the current transfer at its next buffer, leaving the item queued, and rechecks the
        // queue.
        interrupt = true;
        checkQueue();
    }

    @Override
    public void ItemRemoved(boolean current) {
        // Stops the current transfer, whether or not it is the removed item, and rechecks the
        // queue.
        interrupt = true;
        checkQueue();
    }

    @Override
    public void FlushBegin() {
        // Only stops the current transfer; FlushEnd starts the engine again.
        interrupt = true;
    }

    @Override
    public void FlushEnd() {
        checkQueue();
    }

    @Override
    public void SettingChange(int flags) {
        checkQueue();
    }

    @Override
    public void BatterySettingChanged() {
        checkQueue();
    }

    @Override
    public void DeletionComplete(int id) {
        checkQueue();
    }

    @Override
    public void RetryOnStorageChange() {
        checkQueue();
    }

    @Override
    public void InitializationComplete() {
        // Set first so that queue changes, from the observer registered next, can start passes.
        initialized = true;
        // Watches the queue URI and its descendants for changes.
        context.getContentResolver().registerContentObserver(assetManager.getQueue().CONTENT_Q_OBS_URI(), true, queueObserver);
        checkQueue();
    }

    @Override
    public void setClientConfiguration(Bundle headers, int connectionTimeout, int socketTimeout) {
        // Read by open on the worker; open overwrites them from the settings before each request.
        this.requestHeaders = headers;
        this.connectionTimeout = connectionTimeout;
        this.socketTimeout = socketTimeout;
    }

    @Override
    public void registerExternalSegmentDownload(IAsset asset, Bundle options) {
    }

    @Override
    public void onBatteryLevelChanged(int level) {
        // Any level change rechecks, since blockingReason compares the level with the threshold.
        checkQueue();
    }

    @Override
    public void onConnectivityChange(IConnectivityMonitor.INetworkInfo info, boolean noConnectivity) {
        // Only a regained connection rechecks the queue.
        if (!noConnectivity) checkQueue();
    }

    @Override
    public void onPowerConnected() {
        checkQueue();
    }

    @Override
    public void onPowerDisconnected() {
        checkQueue();
    }

    /** Megabytes a second of the current transfer. */
    private double mbs() {
        // 10 MB read in 5 s gives 2.0; nothing running or no time elapsed gives 0.
        long ms = System.currentTimeMillis() - transferStart;
        return !downloading || ms <= 0 ? 0 : transferBytes / (1024.0 * 1024.0) / (ms / 1000.0);
    }

    @Override
    public IThroughput currentThroughput() {
        // All three throughputs report the same figure for the transfer under way.
        return this::mbs;
    }

    @Override
    public IThroughput overallThroughput() {
        return this::mbs;
    }

    @Override
    public IThroughput windowedThroughput() {
        return this::mbs;
    }

    @Override
    public void cleanup(IDownloaderCleanupObserver observer) {
        // Cleared first so a pass already running takes no further item and no new pass starts.
        initialized = false;
        context.getContentResolver().unregisterContentObserver(queueObserver);
        interrupt = true;
        // Lets the running task finish; the interrupt flag makes it stop at its next buffer.
        worker.shutdown();
        // Told at once, without waiting for the worker to end.
        if (observer != null) observer.cleanupComplete();
    }

    /**
     * Downloads an item beside the queue (an ad's media file) to the file that it names, on the
     * caller's thread, and tells the observer that it is complete (3), or of the error (an ERROR
     * engine status with the item). False, with nothing done, while nothing may download.
     */
    @Override
    public boolean NewSecondaryItem(Bundle item, ISecondaryDownloaderObserver observer) {
        // A bundle without ad media is declined.
        VirtuosoAdMediaFile media = item == null ? null : item.getParcelable(CommonUtil.EXTRA_DOWNLOAD_FILE_DATA);
        // Declines when paused, with no valid session, or blocked by battery, storage or network,
        // before any file is touched.
        if (media == null || paused || !sessionValid() || blockingReason() >= 0) return false;
        ContentValues row = media.getDownloadUpdateContentValues();
        java.io.File file = new java.io.File(row.getAsString("filePath"));
        Bundle update = new Bundle();
        // Always fetched from byte 0; a partial file is not resumed.
        try (Response response = open(row.getAsString("remoteUrl"), 0)) {
            java.io.File folder = file.getParentFile();
            if (folder != null && !folder.isDirectory() && !folder.mkdirs()) throw new IOException("cannot create " + folder);
            // Only 200 is accepted; any other code becomes an error update.
            if (response.code() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + response.code());
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[64 * 1024];
                // Copies the whole body without checking pause or interruption and without
                // progress reports.
                for (int n; (n = in.read(buffer)) >= 0; ) out.write(buffer, 0, n);
            }
            update.putParcelable(CommonUtil.EXTRA_DOWNLOAD_UPDATE_DATA, media);
            // 3 is the completed update, carrying the media file.
            observer.downloadUpdate(this, 3, update);
        } catch (IOException e) {
            Logger.w("Download of " + row.getAsString("remoteUrl") + " failed: " + e);
            Bundle extras = new Bundle();
            extras.putParcelable("virtuoso_file", media);
            // The failure is carried as an ERROR engine status holding the media file.
            update.putParcelable(CommonUtil.EXTRA_DOWNLOAD_UPDATE_DATA, new VirtuosoEngineStatus(5, extras));
            observer.downloadUpdate(this, 0, update);
        }
        // True once the download was attempted, whether it succeeded or failed.
        return true;
    }
}
