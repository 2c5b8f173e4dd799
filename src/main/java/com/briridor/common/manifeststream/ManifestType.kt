package com.briridor.common.manifeststream

/**
 * Represents the type of a manifest file.
 *
 *
 * Available types are:
 *
 *  * ManifestTypeMaster - master playlist
 *  * ManifestTypeBitrate - sub playlist for a variant stream
 *  * ManifestTypeAudio - default rendition of a group of EXT-X-MEDIA tags
 *  * ManifestTypeCC - default rendition of a close-captions EXT-X-MEDIA tag
 *  * HlsManifestTypeIframe - default rendition of a i-frames EXT-X-MEDIA tag
 *  * ManifestTypeApplication - content is neither m3u8 or mpd
 *
 *
 *
 */
internal enum class ManifestType {
    ManifestTypeMaster,
    ManifestTypeBitrate,
    ManifestTypeAudio,
    ManifestTypeCC,
    HlsManifestTypeIframe,
    ManifestTypeApplication
}
