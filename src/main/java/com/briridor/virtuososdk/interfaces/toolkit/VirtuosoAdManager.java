package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.Context;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.ads.IVideoAdPackage;
import com.briridor.virtuososdk.internal.interfaces.IEngVAdManager;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

/**
 * The ads of assets (the ads come with the ad support; the app enables none).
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

    /** No ads are downloaded, so there is nothing to track. */
    @Override
    public void sendTrackingResponse(int type, int id) {
    }

    /** No ads are downloaded. */
    @Override
    public IVideoAdPackage fetchAdsForAsset(IAsset asset) {
        return null;
    }
}
