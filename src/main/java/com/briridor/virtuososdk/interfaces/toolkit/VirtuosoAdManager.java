package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;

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
 * The ads of assets: the proxy's /ads routes fire their tracking URLs.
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

    /** The asset's ads as an inline VAST response: none are rebuilt here, so the proxy answers 404. */
    @Override
    public IVideoAdPackage fetchAdsForAsset(IAsset asset) {
        return () -> null;
    }
}
