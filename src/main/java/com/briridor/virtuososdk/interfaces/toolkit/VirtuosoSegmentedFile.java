/*
 * Extends the single-file asset row with the storage and queries of a segmented asset.
 * storeStreamItem and storeMasterLines turn parsed playlists into rows: playlist lines become raw
 * rows or file rows in the segments table, master lines go to the root manifest table, and each
 * file to fetch gets a local path under the asset's folder. The query methods read those rows back
 * through SegmentRows, a lazily opened cursor limited to this asset's uuid.
 * createDownloadSegmentsForManifest matches a playlist's segments to stored rows and gives them
 * start times.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.briridor.common.internal.hlsparser.M3u8ParserUtils;
import com.briridor.common.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.common.internal.interfaces.SegmentPlaybackInfo;
import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.AncillaryFile;
import com.briridor.virtuososdk.database.impl.provider.FileSegment;
import com.briridor.virtuososdk.database.impl.provider.RootManifest;
import com.briridor.virtuososdk.internal.impl.manifeststream.HlsMediaStreamItem;
import com.briridor.virtuososdk.internal.impl.manifeststream.SegmentInfo;
import com.briridor.virtuososdk.internal.impl.manifeststream.StreamItem;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IPlaybackInfoQueryResult;
import com.briridor.virtuososdk.internal.interfaces.ISegmentQueryResult;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * An asset downloaded as segments (HLS): a row of the assets table whose file path is its folder,
 * with its playlists' lines and files in the segments table and its master's lines in the root
 * manifest table. It plays through the local HTTP proxy.
 */
public class VirtuosoSegmentedFile extends VirtuosoFile implements IEngVSegmentedFile {
    VirtuosoSegmentedFile(Cursor row) {
        super(row);
    }

    /** The local file of a segment: its remote file name under the asset's folder. */
    public static String generateSegmentFilePath(SegmentPlaybackInfo info, IEngVSegmentedFile file) {
        // Only the path part of the remote URI is used, so a query string is dropped; a path of
        // /v1/seg5.ts with base /data/a or /data/a/ gives /data/a/seg5.ts. URI.create throws
        // IllegalArgumentException on a malformed remote path.
        String path = URI.create(info.remotePath).getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        String base = file.getLocalBaseDir();
        return base.endsWith("/") ? base + name : base + "/" + name;
    }

    private String authority(Context context) {
        return CommonUtil.getAuthority(context);
    }

    @Override
    public String getLocalBaseDir() {
        return getFilePath();
    }

    /** The master playlist on the local proxy. */
    @Override
    public URL getPlaybackURL() {
        String proxy = VirtuosoContentBox.getProxyServiceBase();
        // With no proxy base known yet, there is no playback URL.
        if (proxy == null) return null;
        try {
            // The proxy base loses one trailing slash, then the folder and playlist.m3u8 are
            // appended unchanged, so a folder /a/b/ gives the base followed by /a/b/playlist.m3u8.
            return new URL(proxy.replaceAll("/$", "") + getLocalBaseDir() + "playlist.m3u8");
        } catch (MalformedURLException e) {
            return null;
        }
    }

    @Override
    public int segmentedFileType() {
        return 6;
    }

    @Override
    public boolean downloadEncryptionKeys() {
        Long keys = values.getAsLong("hlsdownloadEncryptionKeys");
        return keys != null && keys != 0;
    }

    @Override
    public boolean isContentProtected() {
        Long value = values.getAsLong("protected");
        return value != null && value != 0;
    }

    @Override
    public boolean contentProtectionTypeIsSupported() {
        return true;
    }

    @Override
    public boolean hasLicenses(Context context) {
        return !isContentProtected();
    }

    /**
     * Counts file rows only, so raw playlist lines are left out; key rows and ancillary files
     * count because they are stored with isRaw 0.
     */
    @Override
    public int getTotalSegments() {
        return getSegmentCount(CommonUtil.getApplicationContext(), "isRaw=0", null);
    }

    @Override
    public int getCompletedCount() {
        return getSegmentCount(CommonUtil.getApplicationContext(), "isRaw=0 AND downloadStatus=10", null);
    }

    @Override
    public int getWidth() {
        return 0;
    }

    @Override
    public int getHeight() {
        return 0;
    }

    /** Adds the ancillary files to download with the asset. */
    public void addAncillaryFiles(List<AncillaryFile> files) {
        Context context = CommonUtil.getApplicationContext();
        for (AncillaryFile file : files) {
            // Ancillary rows have their own type and the subtype ancillary, so
            // querySegmentsForTypes finds them apart from playlist rows.
            ContentValues row = row(Common.FileSegmentType.FILE_SEGMENT_TYPE_ANCILLARY, "ancillary");
            row.put("isRaw", 0);
            row.put("assetUrl", file.url.toString());
            row.put("mimeType", file.mimeType);
            // The local name is the last part of the URL's path, placed in an ancillary folder
            // directly after the base folder string.
            row.put("filePath", getLocalBaseDir() + "ancillary/" + new java.io.File(file.url.getPath()).getName());
            context.getContentResolver().insert(FileSegment.SegmentColumns.CONTENT_URI(authority(context)), row);
        }
    }

    /**
     * The common start of every segment row: tied to this asset's uuid, not fast-play-only, and
     * with status 0, so the row counts as pending.
     */
    private ContentValues row(int type, String folder) {
        ContentValues row = new ContentValues();
        row.put("parentUuid", getUuid());
        row.put("fileType", type);
        row.put("fileSubtype", folder);
        row.put("fastplay", 0);
        row.put("downloadStatus", 0);
        return row;
    }

    /**
     * Audio, subtitle and closed-caption renditions keep their own type; every other manifest type
     * is stored as video.
     */
    private static int typeOf(StreamItem item) {
        switch (item.getManifestType()) {
            case ManifestTypeAudio: return Common.FileSegmentType.FILE_SEGMENT_TYPE_AUDIO;
            case ManifestTypeSubtitles: return Common.FileSegmentType.FILE_SEGMENT_TYPE_SUBTITLES;
            case ManifestTypeCC: return Common.FileSegmentType.FILE_SEGMENT_TYPE_CC;
            default: return Common.FileSegmentType.FILE_SEGMENT_TYPE_VIDEO;
        }
    }

    /** The item's segment that a local line names. */
    private static SegmentInfo segmentFor(StreamItem item, String localName) {
        for (SegmentInfo s : item.getSegments()) {
            if (s.getLocalFilePath() != null && s.getLocalFilePath().endsWith("/" + localName)) return s;
        }
        return null;
    }

    /**
     * Stores a chosen playlist: its line in the master (root manifest), and, in order, its lines as
     * raw rows and the files its local lines name as rows to download (keys with their method and
     * the rest of their attributes). A rendition's rows are in its own folder, named by its uuid.
     */
    public void storeStreamItem(Context context, StreamItem item, List<String> lines) {
        int type = typeOf(item);
        // Only renditions get a folder, which is their uuid; other items leave the subtype null,
        // and querySegmentsForTypes matches that with IS NULL.
        String folder = item instanceof HlsMediaStreamItem ? item.getUuid() : null;
        // One trailing slash is removed because each segment's local path is appended directly;
        // with base /data/a/ and local path /v1/seg1.ts, the stored path is /data/a/v1/seg1.ts.
        String base = getLocalBaseDir().replaceAll("/$", "");
        // Only the item's first master line goes to the root manifest; an item with no master
        // lines adds no root row.
        if (!item.getManifestLines().isEmpty()) {
            ContentValues root = new ContentValues();
            root.put("uuid", getUuid());
            root.put("line", item.getManifestLines().get(0));
            root.put("type", type);
            root.put("lang", item instanceof HlsMediaStreamItem ? ((HlsMediaStreamItem) item).getLanguage() : null);
            root.put("sub_folder", folder);
            context.getContentResolver().insert(RootManifest.RootManifestColumns.CONTENT_URI(authority(context)), root);
        }
        for (String line : lines) {
            if (line.isEmpty() || line.startsWith("#EXT-X-ENDLIST")) continue;
            ContentValues row = row(type, folder);
            SegmentInfo file = null;
            if (line.startsWith("#EXT-X-KEY")) {
                Map<String, String> attrs = M3u8ParserUtils.parseExtKeyLine(line);
                // A key line becomes a file row only when its URI attribute names one of the
                // item's segments; otherwise the whole line is kept as a raw row.
                file = attrs.get("URI") == null ? null : segmentFor(item, attrs.get("URI"));
                if (file != null) {
                    // The method is taken out of the attributes, which makes isEncryptionSegment
                    // true, and encryptData holds the rebuilt list of the remaining attributes
                    // without METHOD or URI.
                    row.put("encryptMethod", attrs.remove("METHOD"));
                    attrs.remove("URI");
                    row.put("encryptData", M3u8ParserUtils.buildAttributeList(attrs));
                }
            } else if (!line.startsWith("#")) {
                file = segmentFor(item, line);
            }
            if (file != null) {
                row.put("isRaw", 0);
                row.put("assetUrl", file.getUrl());
                row.put("filePath", base + file.getLocalFilePath());
            } else {
                // Raw lines are split at the first colon: #EXTINF:4.0, gives tag #EXTINF and data
                // 4.0, and a line with no colon, such as #EXTM3U, is all tag with null data.
                int colon = line.indexOf(':');
                row.put("isRaw", 1);
                row.put("rawTag", colon < 0 ? line : line.substring(0, colon));
                row.put("rawData", colon < 0 ? null : line.substring(colon + 1));
            }
            // Rows are inserted one at a time in line order, and the queries sort by _id to read
            // the playlist back in that order.
            context.getContentResolver().insert(FileSegment.SegmentColumns.CONTENT_URI(authority(context)), row);
        }
    }

    /** Stores the master's own lines (not the chosen items'), after the items' lines. */
    public void storeMasterLines(Context context, List<String> lines) {
        for (String line : lines) {
            // Stream-inf and media tags, which storeStreamItem stores per item, are skipped along
            // with the header and blank lines; the remaining lines are stored with type 1 and no
            // language or folder.
            if (line.isEmpty() || line.startsWith("#EXTM3U") || line.startsWith("#EXT-X-STREAM-INF") || line.startsWith("#EXT-X-MEDIA")) continue;
            ContentValues root = new ContentValues();
            root.put("uuid", getUuid());
            root.put("line", line);
            root.put("type", 1);
            context.getContentResolver().insert(RootManifest.RootManifestColumns.CONTENT_URI(authority(context)), root);
        }
    }

    /** The asset's segment rows that the selection picks, in playlist order, a page at a time. */
    private class SegmentRows implements ISegmentQueryResult {
        private final Context context;
        private final String selection;
        private final String[] args;
        int limit;
        int offset;
        /**
         * Opened on first use and then reused, so changing the limit or offset after the first
         * hasNext, next or size call has no effect.
         */
        private Cursor cursor;

        SegmentRows(Context context, String selection, String[] args) {
            this.context = context;
            // Every query is confined to this asset's rows; the caller's selection is wrapped in
            // parentheses so that an OR inside it cannot widen that.
            this.selection = "parentUuid = ?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
            // The asset's uuid is always the first argument, bound to parentUuid, and the caller's
            // arguments follow it in their own order.
            this.args = new String[1 + (args == null ? 0 : args.length)];
            this.args[0] = getUuid();
            if (args != null) System.arraycopy(args, 0, this.args, 1, args.length);
        }

        Cursor cursor() {
            if (cursor == null) {
                // The limit and offset are appended to the sort order string; SQLite reads LIMIT
                // -1 as no limit, so offset 20 with no limit gives _id LIMIT -1 OFFSET 20, and
                // with neither set the order is plain _id.
                String order = "_id" + (limit > 0 || offset > 0 ? " LIMIT " + (limit > 0 ? limit : -1) + " OFFSET " + offset : "");
                cursor = context.getContentResolver().query(FileSegment.SegmentColumns.CONTENT_URI(authority(context)), null,
                        selection, args, order);
            }
            return cursor;
        }

        @Override
        public boolean hasNext() {
            Cursor c = cursor();
            // A fresh cursor is at position -1, so with 3 rows hasNext is true at -1, 0 and 1 and
            // false at 2; an empty or null cursor gives false.
            return c != null && c.getPosition() < c.getCount() - 1;
        }

        @Override
        public Object next() {
            // Moves the cursor first and then builds the segment from the new current row; past
            // the end it returns null instead of throwing.
            return cursor().moveToNext() ? new VirtuosoFileSegment(cursor) : null;
        }

        @Override
        public void close() {
            if (cursor != null) cursor.close();
        }
    }

    private class PlaybackRows extends SegmentRows implements IPlaybackInfoQueryResult {
        PlaybackRows(Context context, String selection, String[] args) {
            super(context, selection, args);
        }

        @Override
        public SegmentPlaybackInfo next() {
            VirtuosoFileSegment segment = (VirtuosoFileSegment) super.next();
            return segment == null ? null : segment.getPlaybackInfo();
        }

        @Override
        public int size() {
            // Counts the rows of the current page, after the limit and offset are applied.
            return cursor() == null ? 0 : cursor().getCount();
        }

        @Override
        public void setLimit(int limit) {
            this.limit = limit;
        }

        @Override
        public void setInitialOffset(int offset) {
            this.offset = offset;
        }
    }

    @Override
    public IPlaybackInfoQueryResult queryPlaybackInfo(Context context, String selection, String[] args) {
        return new PlaybackRows(context, selection, args);
    }

    @Override
    public ISegmentQueryResult querySegments(Context context, String selection, String[] args) {
        return new SegmentRows(context, selection, args);
    }

    @Override
    public ISegmentQueryResult querySegmentsForTypes(Context context, String type, String subtype) {
        // The table's columns have no declared type: the type (a number) is compared as one.
        return TextUtils.isEmpty(subtype) ? querySegments(context, "fileType = CAST(? AS INTEGER) AND fileSubtype IS NULL", new String[]{type})
                : querySegments(context, "fileType = CAST(? AS INTEGER) AND fileSubtype = ?", new String[]{type, subtype});
    }

    @Override
    public ISegmentQueryResult querySegmentsForRawParent(Context context, String parentId, boolean raw) {
        return querySegments(context, "rawId = ? AND isRaw = " + (raw ? 1 : 0), new String[]{parentId});
    }

    @Override
    public int getSegmentCount(Context context, String selection, String[] args) {
        SegmentRows rows = new SegmentRows(context, selection, args);
        try {
            return rows.cursor() == null ? 0 : rows.cursor().getCount();
        } finally {
            rows.close();
        }
    }

    @Override
    public Object getSegmentById(Context context, int id) {
        SegmentRows rows = new SegmentRows(context, "_id = ?", new String[]{Integer.toString(id)});
        try {
            // Returns the row with that _id among this asset's rows, or null when there is none.
            return rows.next();
        } finally {
            rows.close();
        }
    }

    /** The stored rows of the playlist's segments, each timed from the playlist's durations; segments not stored are left out. */
    @Override
    public List<IEngVirtuosoFileSegment> createDownloadSegmentsForManifest(StreamItem item, long desiredVideoBitrate, List<StreamItem> supportStreams) {
        Context context = CommonUtil.getApplicationContext();
        List<IEngVirtuosoFileSegment> segments = new java.util.ArrayList<>();
        // Start times build up over every segment of the playlist, stored or not, so a missing row
        // does not shift the start times of later segments.
        long start = 0;
        for (SegmentInfo info : item.getSegments()) {
            // Seconds become milliseconds, truncated: with durations of 4.0, 4.0 and 2.5 seconds,
            // the durations are 4000, 4000 and 2500 and the starts are 0, 4000 and 8000.
            long duration = (long) (info.getDuration() * 1000);
            // Matches by remote URL among this asset's file rows; if URLs are duplicated, the
            // lowest _id is taken.
            try (Cursor c = context.getContentResolver().query(FileSegment.SegmentColumns.CONTENT_URI(authority(context)), null,
                    "parentUuid = ? AND isRaw = 0 AND assetUrl = ?", new String[]{getUuid(), info.getUrl()}, "_id")) {
                if (c != null && c.moveToFirst()) {
                    VirtuosoFileSegment segment = new VirtuosoFileSegment(c);
                    // The timing is put only into the in-memory copy of the row, not into the
                    // table.
                    segment.values.put("startTime", start);
                    segment.values.put("duration", duration);
                    segments.add(segment);
                }
            }
            start += duration;
        }
        return segments;
    }
}
