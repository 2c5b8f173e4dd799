package com.briridor.virtuososdk.client.ads;

import com.briridor.virtuososdk.client.IAsset;

/**
 * Told when an asset's ads can't be parsed.
 */
public interface IVirtuosoAdParserObserver {
    void onParserError(IAsset asset, int errorCode, String errorMessage);
}
