package com.briridor.virtuososdk.exceptions;

/**
 * The asset manager could not create an asset.
 */
public class AssetCreationFailedException extends Exception {
    public AssetCreationFailedException(String message) {
        super(message);
    }
}
