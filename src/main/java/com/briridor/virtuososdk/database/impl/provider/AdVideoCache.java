package com.briridor.virtuososdk.database.impl.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The ad media cache: ads' media files and their download queue, and the ads' tracking URLs.
 */
public final class AdVideoCache {
    private AdVideoCache() {
    }

    /** Every column. */
    public static final String[] DEFAULT_PROJECTION = Columns.ALL;

    public static final class Columns implements BaseColumns {
        public static final String TABLE = "advideocache";
        public static final String[] ALL = {"_id", "uuid", "remoteUrl", "filePath", "contentLength", "currentSize",
                "downloadStatus", "pending", "errorCount", "completeTime", "expiry"};

        public static Uri CONTENT_URI(String authority) {
            return Uri.parse("content://" + authority + "/" + TABLE);
        }

        /** Changes here tell that ad media is queued for download. */
        public static Uri MEDIA_DOWNLOAD_QUEUE_URI(String authority) {
            return Uri.parse("content://" + authority + "/" + TABLE + "/next");
        }
    }

    /** The ads' impression (1), tracking (2) and error (3) URLs; a row is fired when the player hits its /ads route, sent once its request succeeds. */
    public static final class Tracking implements BaseColumns {
        public static final String TABLE = "adtracking";
        public static final String[] ALL = {"_id", "uuid", "type", "event", "url", "fired", "sent"};

        public static Uri CONTENT_URI(String authority) {
            return Uri.parse("content://" + authority + "/" + TABLE);
        }
    }
}
