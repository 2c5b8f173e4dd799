package com.briridor.virtuososdk.database.impl.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The segments table: the segments of segmented assets.
 */
public final class FileSegment {
    private FileSegment() {
    }

    public static final class SegmentColumns implements BaseColumns {
        public static final String TABLE = "segments";
        public static final String[] ALL = {"_id", "parentUuid", "assetUrl", "fileSubtype", "isRaw", "fastplay", "filePath",
                "contentLength", "currentSize", "downloadStatus"};

        public static Uri CONTENT_URI(String authority) {
            return Uri.parse("content://" + authority + "/" + TABLE);
        }
    }
}
