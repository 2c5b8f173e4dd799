package com.briridor.virtuososdk.client;

import com.briridor.virtuososdk.client.ads.IClientSideAdsParserProvider;

/**
 * What the app hands the SDK for its background processing.
 */
public interface IBackgroundProcessingManager {
    IClientSideAdsParserProvider getClientSideAdsParserProvider();
}
