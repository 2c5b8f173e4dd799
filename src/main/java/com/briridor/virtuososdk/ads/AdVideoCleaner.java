/*
 * Deletes ad media cache rows whose expiry, in epoch seconds, has passed. The files are deleted
 * first, because their paths live only in the rows. Rows with expiry 0 never match.
 */
package com.briridor.virtuososdk.ads;

import android.content.ContentResolver;
import android.database.Cursor;

import com.briridor.virtuososdk.database.impl.provider.AdVideoCache;

/**
 * Removes ad media past its expiry from the ad media cache, with its files.
 */
public class AdVideoCleaner {
    private final ContentResolver resolver;
    private final String authority;

    public AdVideoCleaner(ContentResolver resolver, String authority) {
        this.resolver = resolver;
        this.authority = authority;
    }

    public void expireOldCacheItems() {
        // The cutoff is in seconds, and SQL casts it to an integer so the bound text argument
        // compares as a number.
        String now = Long.toString(System.currentTimeMillis() / 1000);
        String where = "expiry > 0 AND expiry < CAST(? AS INTEGER)";
        try (Cursor c = resolver.query(AdVideoCache.Columns.CONTENT_URI(authority), new String[]{"filePath"}, where, new String[]{now}, null)) {
            while (c != null && c.moveToNext()) {
                // A null path is skipped, and a failed file delete does not stop the row's removal
                // below.
                if (c.getString(0) != null) new java.io.File(c.getString(0)).delete();
            }
        }
        // Uses the same filter and cutoff as the query above, so it matches the rows whose files
        // were just deleted.
        resolver.delete(AdVideoCache.Columns.CONTENT_URI(authority), where, new String[]{now});
    }
}
