package com.briridor.virtuososdk.internal.impl.manifeststream

/**
 * A DRM key line of a playlist (Widevine): recorded with the segments, its licence is fetched
 * apart from them.
 */
class DrmEncryptionSegmentInfo(
    index: Int,
    uri: String,
    val keyId: String,
    val keyFormat: String,
    val keyFormatVersions: String
) : SegmentInfo(index, uri, 0F, isKey = true)
