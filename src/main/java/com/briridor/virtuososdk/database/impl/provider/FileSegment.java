package com.briridor.virtuososdk.database.impl.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The segments table: the files and playlist lines of segmented assets. A row is a file to
 * download (a media segment, or an encryption key when it has an encryptMethod), or a raw line of
 * its playlist (isRaw 1: rawTag, and rawData after the tag's colon). fileType is the playlist's
 * (Common.FileSegmentType), fileSubtype the rendition's folder; rows keep their playlist's order.
 */
public final class FileSegment {
    private FileSegment() {
    }

    public static final class SegmentColumns implements BaseColumns {
        public static final String TABLE = "segments";
        public static final String[] ALL = {"_id", "parentUuid", "assetUrl", "fileType", "fileSubtype", "isRaw", "rawTag", "rawId",
                "rawData", "encryptMethod", "encryptData", "fastplay", "filePath", "mimeType", "contentLength", "currentSize",
                "downloadStatus"};

        public static Uri CONTENT_URI(String authority) {
            return Uri.parse("content://" + authority + "/" + TABLE);
        }
    }
}
