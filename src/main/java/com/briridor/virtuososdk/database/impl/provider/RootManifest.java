/*
 * Holds the table name, column list and content URI for top-level manifest lines; the provider
 * builds the table from this list, with _id as its autoincrement key and untyped other columns.
 */
package com.briridor.virtuososdk.database.impl.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The root manifests table: the lines of segmented assets' top-level manifests.
 */
public final class RootManifest {
    private RootManifest() {
    }

    public static final class RootManifestColumns implements BaseColumns {
        public static final String TABLE = "rootmanifest";
        public static final String[] ALL = {"_id", "uuid", "lang", "sub_folder", "line", "type"};

        public static Uri CONTENT_URI(String authority) {
            return Uri.parse("content://" + authority + "/" + TABLE);
        }
    }
}
