package com.briridor.virtuososdk.internal.impl.manifeststream

/**
 * A file of a stream item to download: a media segment, its key or its initialization map. The
 * byte range is -1/-1 when the whole file is meant; localFilePath is "/<item uuid>/<local name>",
 * under the asset's media folder.
 */
open class SegmentInfo(
    val index: Int,
    val url: String,
    val duration: Float,
    val isKey: Boolean = false,
    val isVideo: Boolean = false,
    val isMapSegment: Boolean = false,
    val localFileHint: String? = null,
    val mediaInitializationByteOffset: Int = -1,
    val mediaInitializationByteLength: Int = -1
) {
    var localFilePath: String? = null
}
