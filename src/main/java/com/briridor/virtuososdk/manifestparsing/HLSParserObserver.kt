package com.briridor.virtuososdk.manifestparsing

import com.briridor.virtuososdk.ads.googledai.VirtuosoDAI
import com.briridor.virtuososdk.internal.impl.manifeststream.StreamItem

/**
 * What the HLS parse hands on: the playlists it chose, with their local lines.
 */
interface HLSParserObserver {
    fun onDAIDocument(daiDocument: VirtuosoDAI)
    /** A chosen playlist, parsed: its segments, and its lines pointing at the local files. */
    fun populateManifestForDownload(item: StreamItem, outputLines: List<String>)
    /** The chosen renditions, before their playlists are fetched. */
    fun selectedSupportStreamsPreview(tracksToStore: List<StreamItem>)
    /** The master's lines as they are kept: each chosen item's lines in place of its marker. */
    fun finalOutputManifest(outputLines: List<String>)

    // The track checks and outputs of a re-parse (AdRefreshManifestParser): all tracks are allowed.
    fun formats(): List<String> = emptyList()
    fun isAudioCodecAllowed(manifestCodec: String): Boolean = true
    fun isLanguageAllowed(language: String, isCCLanguage: Boolean): Boolean = true
    fun isResolutionAllowed(resolution: String): Boolean = true
    fun isVideoCodecAllowed(manifestCodec: String): Boolean = true
    fun originalManifest(outputLines: List<String>) {}
    fun storeMasterManifestHash(hash: String) {}
}
