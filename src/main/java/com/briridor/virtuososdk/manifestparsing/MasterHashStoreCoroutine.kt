package com.briridor.virtuososdk.manifestparsing

import com.briridor.common.utility.ManifestHashCalculator

/**
 *  Coroutine to calculate and store the hash for the master manifest.
 */
internal class MasterHashStoreCoroutine(private val parser: HlsManifestParser) {
    fun run() {
        val hashCalc = ManifestHashCalculator()
            // The hash is computed from the current manifest URL string, not from the manifest
            // content.
            parser.observer.storeMasterManifestHash(hashCalc.calculateHashForManifestUrl(parser.currentManifestURL.toString()))
    }
}
