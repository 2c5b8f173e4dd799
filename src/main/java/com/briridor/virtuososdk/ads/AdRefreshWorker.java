/*
 * One Worker class runs two unique periodic jobs, and the CLEANUP flag in its input data picks
 * which one a run does. The refresh run goes through the ad-supported files in the database,
 * fetches each as a segmented asset and calls refresh. refresh reads the asset's stored DAI
 * document, parses the stream again and, when the ad breaks changed, writes the merged document
 * back. It then resets the download state of the segments in the changed breaks. The cleanup run
 * deletes ad media files and rows for uuids that are missing from the File table, then lets
 * AdVideoCleaner expire old cache items.
 */
package com.briridor.virtuososdk.ads;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.briridor.common.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.ads.googledai.DAIProcessor;
import com.briridor.virtuososdk.ads.googledai.VirtuosoDAI;
import com.briridor.virtuososdk.database.impl.provider.AdVideoCache;
import com.briridor.virtuososdk.database.impl.provider.File;
import com.briridor.virtuososdk.database.impl.provider.FileSegment;
import com.briridor.virtuososdk.internal.impl.manifeststream.StreamItem;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.manifestparsing.AdRefreshManifestParser;
import com.briridor.virtuososdk.manifestparsing.HLSParserObserver;
import com.briridor.virtuososdk.manifestparsing.HLSTrackSelector;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okio.BufferedSource;
import okio.Okio;

/**
 * Refreshes the ads of server-side (DAI) assets: the stream is requested again and, where its ad
 * breaks changed, the merged breaks are kept and the segments that play in them are downloaded
 * again. The cleanup work removes the ad media and tracking of assets that are gone, and expired
 * ad media.
 */
public class AdRefreshWorker extends Worker {
    /** The asset's DAI document, in its folder. */
    public static final String DAI_DOCUMENT = "dai.json";
    /**
     * A unique work name; scheduling under it again keeps the existing schedule.
     */
    private static final String REFRESH = "VirtuosoAdRefreshWorker";
    /**
     * Used both as the unique work name and as the input key that routes a run to cleanup.
     */
    private static final String CLEANUP = "VirtuosoAdCleanupWorker";

    public AdRefreshWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        // Only the cleanup job carries this flag, so a refresh run reads the default false.
        if (getInputData().getBoolean(CLEANUP, false)) {
            cleanupInactive(context);
            return Result.success();
        }
        String authority = CommonUtil.getAuthority(context);
        // Only files with adSupport = 1 are read; index 0 is the uuid and index 1 the bitrate.
        try (Cursor c = context.getContentResolver().query(File.FileColumns.CONTENT_URI(authority), new String[]{"uuid", "bitrate"},
                "adSupport = 1", null, null)) {
            while (c != null && c.moveToNext()) {
                Object asset = CommonUtil.getDIAssetHelper().getAssetManager().get(c.getString(0));
                // An asset that is null or not a segmented file is skipped.
                if (!(asset instanceof IEngVSegmentedFile)) continue;
                try {
                    refresh(context, (IEngVSegmentedFile) asset, c.getLong(1));
                } catch (IOException e) {
                    Logger.w("Ad refresh of " + c.getString(0) + " failed: " + e);
                }
            }
        }
        return Result.success();
    }

    /** Refreshes the asset's DAI ad breaks; returns how many segments are to be downloaded again. */
    public static int refresh(Context context, IEngVSegmentedFile asset, long bitrate) throws IOException {
        java.io.File documentFile = new java.io.File(((com.briridor.virtuososdk.interfaces.toolkit.VirtuosoFile) asset).getFilePath(), DAI_DOCUMENT);
        // An asset with no DAI document in its folder has nothing to refresh.
        if (!documentFile.exists()) return 0;
        DAIProcessor processor = new DAIProcessor();
        VirtuosoDAI existing;
        // try-with-resources closes the file even if parsing throws.
        try (BufferedSource source = Okio.buffer(Okio.source(documentFile))) {
            existing = processor.parseDAIStream(source, documentFile.getPath());
        }
        if (existing == null) return 0;
        // Every callback is empty: refresh acts only on what it reads back from the parser
        // afterwards.
        HLSTrackSelector selector = new HLSTrackSelector(bitrate, false, 0, new HLSParserObserver() {
            public void onDAIDocument(@NonNull VirtuosoDAI daiDocument) {}
            public void populateManifestForDownload(@NonNull StreamItem item, @NonNull List<String> outputLines) {}
            public void selectedSupportStreamsPreview(@NonNull List<? extends StreamItem> tracksToStore) {}
            public void finalOutputManifest(@NonNull List<String> outputLines) {}
        });
        AdRefreshManifestParser parser = new AdRefreshManifestParser(new URL(asset.getAssetURL()), asset.getUuid(), selector, existing, asset, bitrate);
        // A failed parse, a stream without a DAI document or unchanged cue points all return 0 and
        // leave the stored document and segments as they were.
        if (!parser.processHLSAssetFromManifest().getSuccess() || parser.getDaiDocument() == null || parser.cuePointsIdentical()) return 0;
        // The new document takes the master manifest URL from the fresh parse and the merged cue
        // points.
        VirtuosoDAI updated = new VirtuosoDAI(parser.getDaiDocument().getMasterManifestUrl(), parser.getUpdatedCuePoints());
        // The document is replaced before any segment is reset, so a failed write throws with no
        // segment reset.
        Files.write(documentFile.toPath(), processor.toJson(updated).getBytes(StandardCharsets.UTF_8));
        ContentResolver resolver = context.getContentResolver();
        String authority = CommonUtil.getAuthority(context);
        for (IEngVirtuosoFileSegment segment : parser.getSegmentsToUpdate()) {
            ContentValues again = new ContentValues();
            // The status and size go back to 0, which is how these segments are marked to be
            // downloaded again.
            again.put("downloadStatus", 0);
            again.put("currentSize", 0);
            resolver.update(ContentUris.withAppendedId(FileSegment.SegmentColumns.CONTENT_URI(authority), segment.getId()), again, null, null);
        }
        // The count matches the rows reset above: three segments in changed breaks give 3.
        return parser.getSegmentsToUpdate().size();
    }

    /** Removes the ads of assets that no longer exist, and expired ad media. */
    static void cleanupInactive(Context context) {
        ContentResolver resolver = context.getContentResolver();
        String authority = CommonUtil.getAuthority(context);
        // Selects ad rows whose uuid has no row in the File table; the same clause drives the file
        // query and both deletes.
        String gone = "uuid NOT IN (SELECT uuid FROM " + File.FileColumns.TABLE + ")";
        try (Cursor c = resolver.query(AdVideoCache.Columns.CONTENT_URI(authority), new String[]{"filePath"}, gone, null, null)) {
            while (c != null && c.moveToNext()) {
                // The files are deleted before the rows, since the rows hold their paths; a null
                // path is skipped.
                if (c.getString(0) != null) new java.io.File(c.getString(0)).delete();
            }
        }
        // Ad media rows of the missing assets go first, then their tracking rows.
        resolver.delete(AdVideoCache.Columns.CONTENT_URI(authority), gone, null);
        resolver.delete(AdVideoCache.Tracking.CONTENT_URI(authority), gone, null);
        // Expiry then runs over the ad media that remains.
        new AdVideoCleaner(resolver, authority).expireOldCacheItems();
    }

    public static void reschedule(Context context) {
        // With KEEP, a call when the work is already scheduled changes nothing, so calling on each
        // start doesn't restart the 12-hour period.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(REFRESH, ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(AdRefreshWorker.class, 12, TimeUnit.HOURS).build());
    }

    public static void scheduleInactiveCleanup(Context context) {
        // A separate unique name lets this daily job run next to the refresh job, each run
        // carrying CLEANUP = true.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(CLEANUP, ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(AdRefreshWorker.class, 1, TimeUnit.DAYS)
                        .setInputData(new Data.Builder().putBoolean(CLEANUP, true).build()).build());
    }
}
