package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.ads.AdImpressionSender;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.ads.IVideoAdPackage;
import com.briridor.virtuososdk.database.impl.provider.AdVideoCache;
import com.briridor.virtuososdk.internal.interfaces.IEngVAdManager;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

/**
 * The ads of assets: the player gets them from the proxy as an inline VAST response, and the
 * proxy's /ads routes fire their tracking URLs.
 */
@Singleton
public class VirtuosoAdManager implements IEngVAdManager {
    private final Context context;
    private final String authority;

    @Inject
    public VirtuosoAdManager(@Named("ApplicationContext") Context context, @Named("AppAuthority") String authority) {
        this.context = context;
        this.authority = authority;
    }

    /** Marks the tracking URL with this row id, if it is of this type, as fired, and sends the fired ones. */
    @Override
    public void sendTrackingResponse(int type, int id) {
        ContentValues fired = new ContentValues();
        fired.put("fired", 1);
        int rows = context.getContentResolver().update(ContentUris.withAppendedId(AdVideoCache.Tracking.CONTENT_URI(authority), id),
                fired, "type = CAST(? AS INTEGER)", new String[]{Integer.toString(type)});
        if (rows == 0) {
            Logger.w("No ad tracking URL " + id + " of type " + type);
            return;
        }
        new Thread(() -> AdImpressionSender.batchCheckForUpdates(context, false), "AdImpressionSender").start();
    }

    /**
     * The asset's ads as an inline VAST response for the player: their tracking URLs go through
     * the proxy's /ads routes, their media is the cached files; null when the asset has no ads.
     */
    @Override
    public IVideoAdPackage fetchAdsForAsset(IAsset asset) {
        String proxy = com.briridor.common.utility.CommonUtil.getProxy().replaceAll("/$", "");
        StringBuilder tracking = new StringBuilder();
        StringBuilder events = new StringBuilder();
        String[] uuid = {asset.getUuid()};
        try (Cursor c = context.getContentResolver().query(AdVideoCache.Tracking.CONTENT_URI(authority), new String[]{"_id", "type", "event"},
                "uuid = ?", uuid, "_id")) {
            while (c != null && c.moveToNext()) {
                String route = proxy + "/ads/" + ROUTES[c.getInt(1)] + "/" + c.getLong(0);
                if (c.getInt(1) == 2) events.append("<Tracking event=\"").append(TextUtils.htmlEncode(String.valueOf(c.getString(2))))
                        .append("\">").append(route).append("</Tracking>");
                else tracking.append(c.getInt(1) == 1 ? "<Impression>" : "<Error>").append(route).append(c.getInt(1) == 1 ? "</Impression>" : "</Error>");
            }
        }
        StringBuilder media = new StringBuilder();
        try (Cursor c = context.getContentResolver().query(AdVideoCache.Columns.CONTENT_URI(authority), new String[]{"filePath"},
                "uuid = ?", uuid, "_id")) {
            while (c != null && c.moveToNext()) {
                media.append("<MediaFile>").append(TextUtils.htmlEncode(Uri.fromFile(new java.io.File(c.getString(0))).toString())).append("</MediaFile>");
            }
        }
        String response = media.length() == 0 ? null : "<VAST version=\"3.0\"><Ad id=\"" + asset.getUuid() + "\"><InLine>" + tracking
                + "<Creatives><Creative><Linear><TrackingEvents>" + events + "</TrackingEvents><MediaFiles>" + media
                + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
        return () -> response;
    }

    /** The proxy's /ads route of each tracking type. */
    private static final String[] ROUTES = {null, "impression", "adtracking", "error"};
}
