package com.briridor.virtuososdk.ads.vast;

import com.briridor.common.internal.interfaces.IEngVAsset;

import java.net.URL;

/**
 * Parses an asset's VAST ads. The VAST parsing comes with the ad support, which the app does not
 * enable; nothing asks for it yet.
 */
public class VastProcessor {
    /** Told of an asset's parsed ads, or why they could not be parsed. */
    public interface VastParserObserver {
        void onError(int errorCode, String message, IEngVAsset asset);
    }

    private final boolean clientSide;

    public VastProcessor(boolean clientSide) {
        this.clientSide = clientSide;
    }

    public void parseAdsForAsset(URL adUrl, IEngVAsset asset, VastParserObserver observer) {
        throw new UnsupportedOperationException("VAST parsing is not in this build yet");
    }
}
