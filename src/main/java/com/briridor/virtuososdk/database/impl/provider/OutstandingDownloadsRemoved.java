/*
 * Holds the table name, column list and content URI for removed downloads awaiting report; the
 * provider builds this table from the list, with _id as its autoincrement key.
 */
package com.briridor.virtuososdk.database.impl.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Downloads removed and not yet reported to the backplane.
 */
public final class OutstandingDownloadsRemoved {
    private OutstandingDownloadsRemoved() {
    }

    public static final class Columns implements BaseColumns {
        public static final String TABLE = "outstandingdownloadsremoved";
        public static final String[] ALL = {"_id", "assetId", "uuid"};

        public static Uri CONTENT_URI(String authority) {
            return Uri.parse("content://" + authority + "/" + TABLE);
        }
    }
}
