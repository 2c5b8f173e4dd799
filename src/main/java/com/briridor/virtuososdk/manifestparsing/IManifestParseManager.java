package com.briridor.virtuososdk.manifestparsing;

/**
 * Parses the manifests of new segmented assets.
 */
public interface IManifestParseManager {
}
