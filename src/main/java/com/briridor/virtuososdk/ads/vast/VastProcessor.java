/*
 * parseAdsForAsset drives the work in three steps: it fetches over HTTP, then parse fills two
 * lists, then store writes them. A non-200 status, an I/O error or a parse error goes to the
 * observer and returns before store. A failed call therefore leaves the asset's stored ads as they
 * were. store swaps the asset's rows in the tracking and media tables, then notifies the media
 * download queue URI.
 */
package com.briridor.virtuososdk.ads.vast;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Xml;

import com.briridor.common.internal.interfaces.IEngVAsset;
import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.database.impl.provider.AdVideoCache;
import com.briridor.virtuososdk.utility.CommonUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses an asset's VAST ads: the document at the ad URL is fetched, its inline ads' impression,
 * tracking and error URLs are kept for the proxy's /ads routes, and their media files go into the
 * ad media cache, queued for download.
 */
public class VastProcessor {
    /** Error codes: the ad URL could not be fetched, or its document is not VAST. */
    public static final int ERROR_FETCH = 1;
    public static final int ERROR_PARSE = 2;

    /** Told of an asset's parsed ads, or why they could not be parsed. */
    public interface VastParserObserver {
        /**
         * Called at most once for each parseAdsForAsset call, and only on failure; a success shows
         * only in the stored rows.
         */
        void onError(int errorCode, String message, IEngVAsset asset);
    }

    /**
     * Read only by the log line in store.
     */
    private final boolean clientSide;

    public VastProcessor(boolean clientSide) {
        this.clientSide = clientSide;
    }

    public void parseAdsForAsset(URL adUrl, IEngVAsset asset, VastParserObserver observer) {
        List<String[]> tracking = new ArrayList<>();
        List<String> media = new ArrayList<>();
        try {
            HttpURLConnection conn = (HttpURLConnection) adUrl.openConnection();
            try {
                // Any status other than 200 ends the call here, before store touches the asset's
                // rows.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    observer.onError(ERROR_FETCH, "Ad request failed with code " + conn.getResponseCode(), asset);
                    return;
                }
                // parse fills the lists in place; if it throws partway, the partial lists are
                // dropped, because each catch returns before store.
                try (InputStream in = conn.getInputStream()) {
                    parse(in, tracking, media);
                }
            } finally {
                // Runs on every path, including the early return for a bad status.
                conn.disconnect();
            }
        } catch (XmlPullParserException e) {
            // Malformed XML and a document whose root is not VAST both end up here.
            observer.onError(ERROR_PARSE, "Invalid VAST document: " + e.getMessage(), asset);
            return;
        } catch (IOException e) {
            observer.onError(ERROR_FETCH, "Ad request failed: " + e, asset);
            return;
        }
        store(asset, tracking, media);
    }

    /** Reads the inline ads' URLs: {type, url, event} for impressions (1), tracking events (2) and errors (3), and the media files. */
    private static void parse(InputStream in, List<String[]> tracking, List<String> media) throws XmlPullParserException, IOException {
        // Passing a null encoding to setInput lets the parser detect the encoding itself.
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        // nextTag skips the prolog and whitespace, so the first element must be VAST.
        if (parser.nextTag() != XmlPullParser.START_TAG || !"VAST".equals(parser.getName()))
            throw new XmlPullParserException("no VAST root");
        // Visits every start tag at any depth, so URLs are collected whichever parent element
        // holds them.
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) continue;
            switch (parser.getName()) {
                // nextText reads the element's text and leaves the parser on its end tag; store
                // later parses the type string to an int.
                case "Impression": tracking.add(new String[]{"1", parser.nextText().trim(), null}); break;
                case "Tracking": {
                    // Null when the Tracking element has no event attribute; it is stored as null.
                    String name = parser.getAttributeValue(null, "event");
                    tracking.add(new String[]{"2", parser.nextText().trim(), name});
                    break;
                }
                case "Error": tracking.add(new String[]{"3", parser.nextText().trim(), null}); break;
                case "MediaFile": media.add(parser.nextText().trim()); break;
                default: break;
            }
        }
    }

    /** Replaces the asset's ads with these, and tells the service that media is queued. */
    private void store(IEngVAsset asset, List<String[]> tracking, List<String> media) {
        Context context = CommonUtil.getApplicationContext();
        ContentResolver resolver = context.getContentResolver();
        String authority = CommonUtil.getAuthority(context);
        String[] uuid = {asset.getUuid()};
        resolver.delete(AdVideoCache.Tracking.CONTENT_URI(authority), "uuid = ?", uuid);
        resolver.delete(AdVideoCache.Columns.CONTENT_URI(authority), "uuid = ?", uuid);
        for (String[] row : tracking) {
            // An element with blank text gives an empty URL, which gets no row.
            if (row[1].isEmpty()) continue;
            ContentValues values = new ContentValues();
            values.put("uuid", asset.getUuid());
            values.put("type", Integer.parseInt(row[0]));
            values.put("url", row[1]);
            values.put("event", row[2]);
            // Each new tracking row starts with fired and sent at 0.
            values.put("fired", 0);
            values.put("sent", 0);
            resolver.insert(AdVideoCache.Tracking.CONTENT_URI(authority), values);
        }
        // Each asset's media files get their own folder, files/ads/<uuid>.
        File folder = new File(context.getFilesDir(), "ads/" + asset.getUuid());
        for (int i = 0; i < media.size(); i++) {
            String url = media.get(i);
            if (url.isEmpty()) continue;
            ContentValues values = new ContentValues();
            values.put("uuid", asset.getUuid());
            values.put("remoteUrl", url);
            // The index prefix keeps names apart when URLs share a last segment: media 0
            // ".../a/ad.mp4" and 1 ".../b/ad.mp4" become "0-ad.mp4" and "1-ad.mp4". Skipped empty
            // URLs still use up an index.
            values.put("filePath", new File(folder, i + "-" + Uri.parse(url).getLastPathSegment()).getPath());
            values.put("contentLength", -1);
            values.put("currentSize", 0);
            values.put("downloadStatus", 0);
            // New rows start with nothing downloaded and pending set to 1.
            values.put("pending", 1);
            values.put("errorCount", 0);
            values.put("completeTime", 0);
            // Expiry 0 keeps the row out of AdVideoCleaner's filter, which needs expiry > 0.
            values.put("expiry", 0);
            resolver.insert(AdVideoCache.Columns.CONTENT_URI(authority), values);
        }
        // These counts include entries with empty URLs that got no row.
        if (Logger.shouldLog(3)) Logger.d("Ads of " + asset.getUuid() + ": " + tracking.size() + " tracking URLs, " + media.size() + " media files" + (clientSide ? " (client side)" : ""));
        // Sent even when no media rows were added.
        resolver.notifyChange(AdVideoCache.Columns.MEDIA_DOWNLOAD_QUEUE_URI(authority), null);
    }
}
