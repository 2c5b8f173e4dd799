/*
 * Stores and finds the SDK's assets as rows of a content provider reached through the app's
 * authority. It keeps the download queue as a queue position in those rows, where appending takes
 * size + 1 and 0 marks a row outside the queue. Reads go through read, which builds a
 * VirtuosoSegmentedFile for content type 4 and a VirtuosoFile otherwise. Creation inserts
 * ContentValues, and deletion removes rows and the asset's files on disk. Instead of calling the
 * download service, the code posts change notices on content URIs such as queue/queuedAssets,
 * dq/pause/<id> and downloads/flush for observers.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.briridor.common.internal.interfaces.IEngVAsset;
import com.briridor.common.internal.interfaces.IVirtuosoClock;
import com.briridor.common.repository.interfaces.IEventRepository;
import com.briridor.common.utility.DiskUtils;
import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.builders.FileAssetBuilder;
import com.briridor.virtuososdk.client.builders.HLSAssetBuilder;
import com.briridor.virtuososdk.database.impl.provider.File;
import com.briridor.virtuososdk.database.impl.provider.FileSegment;
import com.briridor.virtuososdk.database.impl.provider.RootManifest;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.internal.impl.AddAssetProcessor;
import com.briridor.virtuososdk.internal.interfaces.IEngVAdManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalQueue;
import com.briridor.virtuososdk.internal.interfaces.IInternalServerSettings;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.IParsingServiceManager;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.internal.interfaces.autodownload.IInternalPlaylistManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * The asset manager: the assets in the SDK's provider, and the download queue (the assets with a
 * queue position, in its order). The download service learns of changes through the provider's
 * notifications.
 */
public class Assets implements IInternalAssetManager {
    /** Download status of a queued asset. */
    static final int STATUS_QUEUED = 1;
    /** Download status of a downloaded asset. */
    static final int STATUS_COMPLETE = 10;

    private final Context context;
    private final String authority;
    private final IInternalPlaylistManager playlistManager;
    private final IInternalSettings settings;
    private final IRegistryInstance registry;
    private final IParsingServiceManager parsingServiceManager;
    /**
     * The one Queue instance. getQueue returns it, and the create and parse paths count it to pick
     * an appended position.
     */
    private final Queue queue = new Queue();

    @Inject
    public Assets(@Named("ApplicationContext") Context context, @Named("AppAuthority") String authority, IInternalSettings settings,
                  IInternalServerSettings serverSettings, IRegistryInstance registry, IEventRepository eventRepository,
                  IParsingServiceManager parsingServiceManager, IEngVAdManager adManager, IInternalPlaylistManager playlistManager,
                  IVirtuosoClock clock) {
        this.context = context;
        this.authority = authority;
        this.playlistManager = playlistManager;
        this.settings = settings;
        this.registry = registry;
        this.parsingServiceManager = parsingServiceManager;
    }

    private ContentResolver resolver() {
        return context.getContentResolver();
    }

    private Uri files() {
        return File.FileColumns.CONTENT_URI(authority);
    }

    private Uri uri(String path) {
        return Uri.parse("content://" + authority + "/" + path);
    }

    /**
     * A null cursor yields an empty list. Try-with-resources closes the cursor even when
     * getColumnIndexOrThrow throws on a missing column.
     */
    private List<IIdentifier> read(Uri uri, String selection, String[] args) {
        List<IIdentifier> list = new ArrayList<>();
        try (Cursor c = resolver().query(uri, null, selection, args, null)) {
            while (c != null && c.moveToNext()) {
                // Type 4 is what createHLSSegmentedAsset writes. The 1 written by createFileAsset,
                // and any other value, is read as a plain file.
                list.add(c.getInt(c.getColumnIndexOrThrow(File.FileColumns.CONTENT_TYPE)) == 4 ? new VirtuosoSegmentedFile(c) : new VirtuosoFile(c));
            }
        }
        return list;
    }

    /**
     * Returns null for an empty list. When several rows match, only the first in the provider's
     * order is kept.
     */
    private IIdentifier first(List<IIdentifier> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    /** The download queue. */
    final class Queue implements IInternalQueue {
        @Override
        public int size() {
            // Opens a cursor only to count it and closes it again; a null cursor counts as 0.
            try (Cursor c = getCursor()) {
                return c == null ? 0 : c.getCount();
            }
        }

        @Override
        public Cursor getCursor() {
            // The caller owns this cursor and must close it.
            return resolver().query(CONTENT_URI(), null, null, null, null);
        }

        @Override
        public void flush() {
            // The flush notice goes out before positions are cleared and flush_complete after, so
            // observers see the update bracketed.
            resolver().notifyChange(uri("downloads/flush"), null);
            ContentValues values = new ContentValues();
            // Position 0 takes each row this update reaches out of the queue; the asset rows
            // themselves stay.
            values.put(File.FileColumns.QUEUE_POSITION, 0);
            resolver().update(CONTENT_URI(), values, null, null);
            resolver().notifyChange(uri("downloads/flush_complete"), null);
        }

        @Override
        public Uri CONTENT_URI() {
            return uri("queue");
        }

        @Override
        public Uri CONTENT_Q_OBS_URI() {
            return uri("queue");
        }
    }

    @Override
    public IInternalQueue getQueue() {
        return queue;
    }

    @Override
    public IDownloadQueue getDownloadQueue() {
        // Reads the queue anew on each call and returns the first row in queue order, or null when
        // the queue is empty.
        return () -> first(read(queue.CONTENT_URI(), null, null));
    }

    @Override
    public IDownloaded getDownloaded() {
        return new IDownloaded() {
            @Override
            public Cursor getCursor() {
                return getCursor(null, null, null);
            }

            @Override
            public Cursor getCursor(String[] projection, String selection, String[] selectionArgs) {
                String where = File.FileColumns.DOWNLOAD_STATUS + " = " + STATUS_COMPLETE;
                // The caller's selection is parenthesized so an OR inside it cannot escape the
                // status filter. For example, "a OR b" becomes "(a OR b) AND" the status test, and
                // with no selection only the status test applies.
                return resolver().query(files(), projection, selection == null ? where : "(" + selection + ") AND " + where, selectionArgs, null);
            }
        };
    }

    @Override
    public Cursor getCursor(String[] projection, String selection, String[] selectionArgs) {
        return resolver().query(files(), projection, selection, selectionArgs, null);
    }

    @Override
    public IIdentifier get(String uuid) {
        return first(read(files(), File.FileColumns.UUID + " = ?", new String[]{uuid}));
    }

    @Override
    public IIdentifier get(int id) {
        return first(read(files(), "_id = ?", new String[]{Integer.toString(id)}));
    }

    @Override
    public List<IIdentifier> getByAssetId(String assetId) {
        return read(files(), File.FileColumns.ASSET_ID + " = ?", new String[]{assetId});
    }

    /** Adds the file asset, queued at the end when its params say so. */
    @Override
    public void createFileAsset(FileAssetBuilder.FileAssetParams params) {
        ContentValues values = new ContentValues();
        values.put(File.FileColumns.CONTENT_TYPE, 1);
        values.put(File.FileColumns.UUID, UUID.randomUUID().toString());
        values.put(File.FileColumns.ASSET_ID, params.getAssetId());
        values.put("assetUrl", params.getManifestUrl().toString());
        values.put("description", params.metadata);
        // Creation time is stored in whole seconds; 5,999 ms gives 5.
        values.put("creationTime", System.currentTimeMillis() / 1000);
        values.put(File.FileColumns.CURRENT_SIZE, 0);
        values.put(File.FileColumns.DOWNLOAD_STATUS, STATUS_QUEUED);
        // size() is counted before the insert, so with three queued assets the new one takes 4,
        // the end of the queue.
        values.put(File.FileColumns.QUEUE_POSITION, params.addToQueue() ? queue.size() + 1 : 0);
        resolver().insert(files(), values);
        // Only a queued asset posts the notice that makes queue observers look again.
        if (params.addToQueue()) resolver().notifyChange(uri("queue/queuedAssets"), null);
    }

    /** Creates the HLS asset on a thread of its own, and hands it to the service to parse. */
    @Override
    public void createHLSSegmentedAssetAsync(HLSAssetBuilder.HLSAssetParams params) {
        AddAssetProcessor.executeProcessor(params, this, parsingServiceManager);
    }

    /**
     * Adds a segmented (HLS) asset, initializing (-2) until its manifest is parsed, with its folder
     * under the media root.
     */
    @Override
    public VirtuosoSegmentedFile createHLSSegmentedAsset(String assetId, String url, String metadata, boolean downloadKeys,
                                                        boolean addToQueue, boolean fastPlay, int adSupport, int desiredVideoBitrate,
                                                        long expireAfterDownload, long expireAfterPlay, long startWindow, long endWindow,
                                                        int downloadLimit) throws AssetCreationFailedException {
        String root = registry.GetRegistryBaseDestinationPath(context, settings);
        // An empty root throws before any folder or row is made.
        if (TextUtils.isEmpty(root)) throw new AssetCreationFailedException("No media folder for " + assetId);
        String uuid = UUID.randomUUID().toString();
        java.io.File folder = new java.io.File(root, uuid);
        // The folder is named by the fresh uuid. If mkdirs fails the method throws, and no row is
        // inserted.
        if (!folder.mkdirs()) throw new AssetCreationFailedException("Cannot create the folder of " + assetId);
        ContentValues values = new ContentValues();
        values.put(File.FileColumns.CONTENT_TYPE, 4);
        values.put(File.FileColumns.UUID, uuid);
        values.put(File.FileColumns.ASSET_ID, assetId);
        values.put("assetUrl", url);
        values.put("description", metadata);
        values.put("creationTime", System.currentTimeMillis() / 1000);
        // The stored path ends with a slash: root/<uuid>/.
        values.put(File.FileColumns.FILE_PATH, folder.getPath() + "/");
        values.put(File.FileColumns.CURRENT_SIZE, 0);
        // With status -2 and position 0 the new asset stays off the queue; updateFromParser is
        // where it can be appended.
        values.put(File.FileColumns.DOWNLOAD_STATUS, -2);
        values.put(File.FileColumns.QUEUE_POSITION, 0);
        values.put("hlsdownloadEncryptionKeys", downloadKeys ? 1 : 0);
        values.put("fastplay", fastPlay ? 1 : 0);
        values.put("adSupport", adSupport);
        values.put("bitrate", desiredVideoBitrate);
        values.put("ead", expireAfterDownload);
        values.put("eap", expireAfterPlay);
        values.put("startWindow", startWindow);
        values.put("endWindow", endWindow);
        values.put("assetDownloadLimit", downloadLimit);
        resolver().insert(files(), values);
        // Re-read so the caller gets the provider's row with its id. Content type 4 makes read
        // build a VirtuosoSegmentedFile, and null comes back if no row is found.
        return (VirtuosoSegmentedFile) get(uuid);
    }

    @Override
    public VirtuosoSegmentedFile createMPDSegmentedAsset(String assetId, String url, String metadata, boolean addToQueue,
                                                        boolean fastPlay, int adSupport, int desiredVideoBitrate, int desiredAudioBitrate,
                                                        long expireAfterDownload, long expireAfterPlay, long startWindow, long endWindow,
                                                        int downloadLimit) throws AssetCreationFailedException {
        throw new AssetCreationFailedException("DASH manifests are not parsed in this build: " + assetId);
    }

    /** Stores the asset's values. */
    @Override
    public void updateFromEngine(IEngVAsset asset, boolean notify) {
        // Writes the asset's whole values set to its row by id. The asset must be a VirtuosoFile,
        // or the cast throws ClassCastException.
        resolver().update(files(), ((VirtuosoFile) asset).values, "_id = ?", new String[]{Integer.toString(asset.getId())});
    }

    /** Stores the parsed asset's values, queued at the end when asked. */
    @Override
    public void updateFromParser(IEngVAsset asset, boolean addToQueue) {
        // The position goes into values before the update so it is stored in the same write; with
        // two assets queued it becomes 3.
        if (addToQueue) ((VirtuosoFile) asset).values.put(File.FileColumns.QUEUE_POSITION, queue.size() + 1);
        updateFromEngine(asset, false);
        // Posted after the row is stored, so observers reading the queue find the asset.
        if (addToQueue) resolver().notifyChange(uri("queue/queuedAssets"), null);
    }

    @Override
    public void pauseDownload(IAsset asset) {
        // Pausing is only a notice on dq/pause/ carrying the asset's id; a null asset posts
        // nothing.
        if (asset != null) resolver().notifyChange(uri("dq/pause/" + asset.getId()), null);
    }

    @Override
    public void resumeDownload(IAsset asset) {
        // Resuming reposts the general queue notice rather than one for this asset, so observers
        // re-read the whole queue.
        if (asset != null) resolver().notifyChange(uri("queue/queuedAssets"), null);
    }

    @Override
    public int delete(int id) {
        // Read before the delete, since afterwards the row, and with it the path and uuid, is
        // gone.
        IIdentifier asset = get(id);
        int count = resolver().delete(files(), "_id = ?", new String[]{Integer.toString(id)});
        // A missing row gives null and no file work, and a count of 0 also skips the removal
        // notice.
        if (asset instanceof VirtuosoFile) deleteFile((VirtuosoFile) asset);
        if (count > 0) resolver().notifyChange(uri("dq/removal"), null);
        return count;
    }

    /** Deletes a file asset's file, or a segmented asset's segment and root manifest rows and its folder. */
    private void deleteFile(VirtuosoFile file) {
        String path = file.getFilePath();
        if (file instanceof VirtuosoSegmentedFile) {
            String[] uuid = {file.getUuid()};
            // Segment rows link to the asset by parentUuid and root manifest rows by uuid, both
            // matched to this asset's uuid.
            resolver().delete(FileSegment.SegmentColumns.CONTENT_URI(authority), "parentUuid = ?", uuid);
            resolver().delete(RootManifest.RootManifestColumns.CONTENT_URI(authority), "uuid = ?", uuid);
            // A failed removal is only logged at debug level 3 when that level is enabled; nothing
            // is thrown and the rows are already gone.
            if (path != null && !DiskUtils.INSTANCE.removeDirectory(path) && Logger.shouldLog(3)) Logger.d("No folder to delete at " + path);
        } else if (path != null && !new java.io.File(path).delete() && Logger.shouldLog(3)) Logger.d("No file to delete at " + path);
    }

    @Override
    public int deleteAll() {
        return deleteAll(false, false);
    }

    @Override
    public int deleteAll(boolean reset, boolean remote) {
        resolver().notifyChange(uri("downloads/flush"), null);
        // Files go first because read needs the rows to learn each path. Every row read is a
        // VirtuosoFile or a subclass, so the cast holds.
        for (IIdentifier asset : read(files(), null, null)) deleteFile((VirtuosoFile) asset);
        // A null selection deletes every row, and the count returned is the number the provider
        // reports.
        int count = resolver().delete(files(), null, null);
        resolver().notifyChange(uri("downloads/flush_complete"), null);
        return count;
    }

    @Override
    public void remotedelete(IAsset asset) {
        // The given asset, not a re-read row, supplies the path and uuid for the file work. A null
        // asset throws NullPointerException here, and the notice is posted even when no row
        // matched.
        resolver().delete(files(), "_id = ?", new String[]{Integer.toString(asset.getId())});
        if (asset instanceof VirtuosoFile) deleteFile((VirtuosoFile) asset);
        resolver().notifyChange(uri("dq/remoteremoval"), null);
    }

    @Override
    public List<String> getCurrentAssets(boolean includeQueued) {
        List<String> uuids = new ArrayList<>();
        for (IIdentifier asset : read(files(), null, null)) {
            // With includeQueued true every uuid is listed; otherwise only those with status 10
            // are.
            if (includeQueued || ((IAsset) asset).getDownloadStatus() == STATUS_COMPLETE) uuids.add(((IAsset) asset).getUuid());
        }
        return uuids;
    }

    /** The assets not denied by the backplane (statuses 12 to 19 are its denials). */
    @Override
    public List<String> getPermittedAssets(boolean includeQueued) {
        List<String> uuids = new ArrayList<>();
        for (IIdentifier asset : read(files(), null, null)) {
            int status = ((IAsset) asset).getDownloadStatus();
            // Status 15 is left out while 10 and 20 pass, and includeQueued then decides as in
            // getCurrentAssets.
            if ((status < 12 || status > 19) && (includeQueued || status == STATUS_COMPLETE)) uuids.add(((IAsset) asset).getUuid());
        }
        return uuids;
    }

    @Override
    public void updateFirstPlayTime(IEngVAsset asset) {
        ContentValues values = new ContentValues();
        values.put("firstPlayTime", asset.getFirstPlayTime());
        resolver().update(files(), values, "_id = ?", new String[]{Integer.toString(asset.getId())});
    }

    @Override
    public double usedMBStorage() {
        long bytes = 0;
        // Sums each row's current size in bytes; 5,242,880 bytes gives 5.0, at 1024 × 1024 bytes
        // per MB.
        try (Cursor c = resolver().query(files(), new String[]{File.FileColumns.CURRENT_SIZE}, null, null, null)) {
            while (c != null && c.moveToNext()) bytes += c.getLong(0);
        }
        return bytes / (1024.0 * 1024.0);
    }

    @Override
    public IInternalPlaylistManager getPlaylistManager() {
        return playlistManager;
    }
}
