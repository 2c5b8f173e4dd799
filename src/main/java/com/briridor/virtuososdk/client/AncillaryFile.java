package com.briridor.virtuososdk.client;

import java.net.URL;

/**
 * A file that is downloaded with a segmented asset and played beside it (artwork, a sidecar
 * subtitle file).
 */
public class AncillaryFile {
    public final URL url;
    public final String mimeType;

    public AncillaryFile(URL url, String mimeType) {
        this.url = url;
        this.mimeType = mimeType;
    }
}
