package com.briridor;

/**
 * The download SDK's version (the same as its release_full_version resource).
 */
public final class VirtuosoSDK {
    public static final String FULL_VERSION = "1.0.0";

    private VirtuosoSDK() {
    }
}
