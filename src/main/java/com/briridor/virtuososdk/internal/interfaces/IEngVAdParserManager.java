package com.briridor.virtuososdk.internal.interfaces;

import com.briridor.common.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.ads.vast.VastProcessor;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.ads.IVirtuosoAdUrlResolver;

/**
 * Client-side ads: resolves an asset's ad address with the app and parses its VAST.
 */
public interface IEngVAdParserManager {
    IVirtuosoAdUrlResolver adResolverForAsset(IAsset asset);

    void initiateAdsForAsset(IEngVAsset asset, VastProcessor.VastParserObserver observer);

    void notifyObserverError(IAsset asset, int errorCode, String errorMsg);
}
