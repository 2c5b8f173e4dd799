package com.briridor.virtuososdk.client.ads;

/**
 * The app's resolvers of ad addresses and observers of ad parsing.
 */
public interface IClientSideAdsParserProvider {
    Iterable<IVirtuosoAdParserObserver> getAdParserObservers();

    Iterable<IVirtuosoAdUrlResolver> getAdUrlResolvers();
}
