/*
 * Names the SQLite table that holds one row per asset, lists its columns and the column names
 * other code uses, and builds the table's content URI. The column list is also the schema: the
 * provider's helper creates one column per entry, with _id as the autoincrement key. The download
 * status is kept in the errorType column, which DOWNLOAD_STATUS names. Only constants and a URI
 * builder live here.
 */
package com.briridor.virtuososdk.database.impl.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The assets table: one row an asset, file or segmented (the columns AssetCursorWrapper names).
 */
public final class File {
    /**
     * Holds only static members, so it is never instantiated.
     */
    private File() {
    }

    /**
     * BaseColumns supplies _ID ("_id"), which the downloader reads from each queue row to address
     * later updates.
     */
    public static final class FileColumns implements BaseColumns {
        public static final String TABLE = "files";

        /** Every column, in the order AssetCursorWrapper's full projection names them. */
        public static final String[] ALL = {"_id", "contentType", "uuid", "assetUrl", "assetId", "contentLength", "mimeType",
                "creationTime", "modifyTime", "completeTime", "httpStatusCode", "hlsFragmentCount", "hlsFragmentCompletedCount",
                "bitrate", "audio_bitrate", "resolution", "targetDuration", "filePath", "playlist", "errorType", "errorCount",
                "autoCreated", "subscribed", "feedUuid", "hlsdownloadEncryptionKeys", "queuePosition", "eap", "ead", "description",
                "startWindow", "endWindow", "firstPlayTime", "customHeaders", "currentSize", "expectedSize", "subContentType",
                "unsupportedProtection", "protected", "hasAllLicenses", "protectionUuid", "durationSeconds",
                "downloadPermissionResponse", "activePercentOfDownloads", "assetDownloadLimit", "fastplay", "fastPlayReady",
                "hlsVersion", "adSupport"};

        public static final String ASSET_ID = "assetId";
        public static final String UUID = "uuid";
        public static final String CONTENT_TYPE = "contentType";
        public static final String FILE_PATH = "filePath";
        public static final String CURRENT_SIZE = "currentSize";
        /**
         * A value above 0 keeps the asset on the queue, and the queue URI sorts by it; the
         * downloader writes 0 to take an asset off and the queue size plus one to move it to the
         * end.
         */
        public static final String QUEUE_POSITION = "queuePosition";
        /** The download status (Common.AssetStatus). */
        public static final String DOWNLOAD_STATUS = "errorType";

        public static Uri CONTENT_URI(String authority) {
            return Uri.parse("content://" + authority + "/" + TABLE);
        }
    }
}
