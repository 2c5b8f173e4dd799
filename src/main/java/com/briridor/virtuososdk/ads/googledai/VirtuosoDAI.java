package com.briridor.virtuososdk.ads.googledai;

import com.briridor.virtuososdk.client.ads.IServerDAICuePoint;

import java.util.List;

/**
 * A Google DAI stream document: where the stream's master playlist is, and its ad breaks.
 */
public class VirtuosoDAI {
    private final String masterManifestUrl;
    private final List<IServerDAICuePoint> cuePoints;

    public VirtuosoDAI(String masterManifestUrl, List<IServerDAICuePoint> cuePoints) {
        this.masterManifestUrl = masterManifestUrl;
        this.cuePoints = cuePoints;
    }

    public String getMasterManifestUrl() {
        return masterManifestUrl;
    }

    public List<IServerDAICuePoint> getCuePoints() {
        return cuePoints;
    }
}
