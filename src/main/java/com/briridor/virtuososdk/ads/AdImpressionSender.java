package com.briridor.virtuososdk.ads;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.database.impl.provider.AdVideoCache;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends the impressions, tracking events and errors of played ads: each tracking URL that the
 * player fired through the proxy's /ads routes and that was not sent yet. A request that fails
 * stays unsent for the next batch (the service sends one when it starts).
 */
public final class AdImpressionSender {
    private AdImpressionSender() {
    }

    public static synchronized void batchCheckForUpdates(Context context, boolean force) {
        ContentResolver resolver = context.getContentResolver();
        String authority = CommonUtil.getAuthority(context);
        try (Cursor c = resolver.query(AdVideoCache.Tracking.CONTENT_URI(authority), new String[]{"_id", "url"},
                "fired = 1 AND sent = 0", null, "_id")) {
            while (c != null && c.moveToNext()) {
                if (!send(c.getString(1))) continue;
                ContentValues sent = new ContentValues();
                sent.put("sent", 1);
                resolver.update(ContentUris.withAppendedId(AdVideoCache.Tracking.CONTENT_URI(authority), c.getLong(0)), sent, null, null);
            }
        }
    }

    private static boolean send(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                return conn.getResponseCode() < 400;
            } finally {
                conn.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            Logger.w("Ad tracking not sent, kept for the next batch: " + url + " " + e);
            return false;
        }
    }
}
