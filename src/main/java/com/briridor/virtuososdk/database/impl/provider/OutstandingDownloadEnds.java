/*
 * Holds the table name, column list and content URI for download ends awaiting report; the
 * downloader inserts a row with reason "complete" whenever an asset it finds completes.
 */
package com.briridor.virtuososdk.database.impl.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Download ends not yet reported to the backplane.
 */
public final class OutstandingDownloadEnds {
    private OutstandingDownloadEnds() {
    }

    public static final class Columns implements BaseColumns {
        public static final String TABLE = "outstandingdownloadends";
        public static final String[] ALL = {"_id", "assetId", "uuid", "reason"};

        public static Uri CONTENT_URI(String authority) {
            return Uri.parse("content://" + authority + "/" + TABLE);
        }
    }
}
