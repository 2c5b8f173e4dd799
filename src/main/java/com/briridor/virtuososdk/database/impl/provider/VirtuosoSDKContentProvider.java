/*
 * Serves one SQLite database through content URIs: the first path segment names a table, an
 * optional numeric second segment narrows the call to that row, and queue is an alias for the
 * files table limited to rows with a positive queue position. The schema comes from the TABLES
 * list, every column untyped except the autoincrement _id. Inserts, and updates or deletes that
 * change rows, notify the exact URI that was used, and queries watch that same URI. The authority
 * is static and filled in onCreate from the subclass unless setAuthority ran first.
 */
package com.briridor.virtuososdk.database.impl.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

/**
 * The download SDK's database behind its content URIs, content://&lt;authority&gt;/&lt;table&gt;[/&lt;_id&gt;]:
 * the assets (files; queue is the queued assets in their order), their segments and root
 * manifests, the ad media cache, and what waits to be reported to the backplane (assetviewed,
 * outstandingdownloadends, outstandingdownloadsremoved). The app subclasses it with its
 * authority.
 */
public abstract class VirtuosoSDKContentProvider extends ContentProvider {
    /**
     * Not a table of its own: table() maps it to files, where() adds queuePosition > 0, and query
     * orders by queue position unless told otherwise.
     */
    private static final String QUEUE = "queue";
    /**
     * Pairs each table name with its comma-joined columns; table() accepts only these names, and
     * the helper creates them in this order.
     */
    private static final String[][] TABLES = {
            {File.FileColumns.TABLE, join(File.FileColumns.ALL)},
            {FileSegment.SegmentColumns.TABLE, join(FileSegment.SegmentColumns.ALL)},
            {RootManifest.RootManifestColumns.TABLE, join(RootManifest.RootManifestColumns.ALL)},
            {AdVideoCache.Columns.TABLE, join(AdVideoCache.Columns.ALL)},
            {AdVideoCache.Tracking.TABLE, join(AdVideoCache.Tracking.ALL)},
            {"assetviewed", "_id,assetId,timestamp,uuid"},
            {OutstandingDownloadEnds.Columns.TABLE, join(OutstandingDownloadEnds.Columns.ALL)},
            {OutstandingDownloadsRemoved.Columns.TABLE, join(OutstandingDownloadsRemoved.Columns.ALL)},
    };

    /**
     * Shared by every instance and set at most once by onCreate, so a value given to setAuthority
     * earlier takes precedence over the subclass's.
     */
    private static String sAuthority;
    private SQLiteOpenHelper helper;

    public static void setAuthority(String authority) {
        sAuthority = authority;
    }

    protected abstract String getAuthority();

    private static String join(String[] columns) {
        return TextUtils.join(",", columns);
    }

    /**
     * Opens or creates virtuoso_sdk.db at schema version 1.
     */
    private static final class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, "virtuoso_sdk.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // For example, the removed-downloads entry becomes CREATE TABLE
            // outstandingdownloadsremoved (_id INTEGER PRIMARY KEY AUTOINCREMENT, assetId, uuid);
            // columns carry no declared type, so SQLite keeps each value with the type it arrived
            // in.
            for (String[] table : TABLES) {
                StringBuilder sql = new StringBuilder("CREATE TABLE " + table[0] + " (_id INTEGER PRIMARY KEY AUTOINCREMENT");
                for (String column : table[1].split(",")) {
                    // _id is skipped because the statement already declares it as the primary key.
                    if (!column.equals("_id")) sql.append(", ").append(column);
                }
                db.execSQL(sql.append(")").toString());
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        if (sAuthority == null) sAuthority = getAuthority();
        // The database is not opened here; the helper opens it on the first read or write.
        helper = new Helper(getContext());
        return true;
    }

    /** The table a URI names, with the row id selection it adds. */
    private static String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.isEmpty()) throw new IllegalArgumentException("Unknown URI " + uri);
        String name = path.get(0);
        // The queue alias resolves to the files table; where() adds its filter.
        if (name.equals(QUEUE)) return File.FileColumns.TABLE;
        for (String[] table : TABLES) {
            if (table[0].equals(name)) return name;
        }
        // Any first segment outside TABLES and the queue alias throws, so each provider call fails
        // on an unknown table instead of touching the database.
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    /**
     * Example: .../queue/7 with selection "uuid = ?" gives "((uuid = ?) AND queuePosition > 0) AND
     * _id = 7". Callers must pass a URI with a path, as table() has already checked.
     */
    private static String where(Uri uri, String selection) {
        List<String> path = uri.getPathSegments();
        String where = selection;
        if (path.get(0).equals(QUEUE)) {
            where = concat(where, File.FileColumns.QUEUE_POSITION + " > 0");
        }
        // The ad cache's /next URI limits the call to rows with pending = 1.
        if (path.get(0).equals(AdVideoCache.Columns.TABLE) && path.size() == 2 && path.get(1).equals("next")) {
            where = concat(where, "pending = 1");
        }
        // Only an all-digit segment is written into the SQL as a row id, so "next" adds no id
        // clause.
        if (path.size() == 2 && TextUtils.isDigitsOnly(path.get(1))) {
            where = concat(where, "_id = " + path.get(1));
        }
        return where;
    }

    private static String concat(String a, String b) {
        // With no caller selection the added clause stands alone; otherwise the caller's selection
        // is bracketed so its own ORs stay inside.
        return TextUtils.isEmpty(a) ? b : "(" + a + ") AND " + b;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String order = sortOrder;
        // A caller's sort order wins; without one the queue comes back head first.
        if (order == null && uri.getPathSegments().get(0).equals(QUEUE)) order = File.FileColumns.QUEUE_POSITION;
        Cursor c = helper.getReadableDatabase().query(table(uri), projection, where(uri, selection), selectionArgs, null, null, order);
        // The cursor watches the URI it was queried with, so it hears changes notified for that
        // URI or, per the resolver's rules, ones related to it.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI, row or collection, reports a directory type built from the table name.
        return "vnd.android.cursor.dir/vnd.virtuososdk." + table(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(table(uri), null, values);
        // A failed insert returns null and notifies no one.
        if (id < 0) return null;
        Uri row = ContentUris.withAppendedId(uri, id);
        // Observers of the collection URI are told, not of the new row's URI.
        getContext().getContentResolver().notifyChange(uri, null);
        return row;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(table(uri), where(uri, selection), selectionArgs);
        // A delete or update that touches no row notifies no one.
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(table(uri), values, where(uri, selection), selectionArgs);
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
