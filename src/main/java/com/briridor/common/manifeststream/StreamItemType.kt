package com.briridor.common.manifeststream

/**
 * Represents the type of a stream item.
 *
 *
 * Available types are:
 *
 *  * MainManifest - master manifest URL item
 *  * SubManifest - sub-level manifest
 *  * DASHRepresentation - DASH representation
 *  * Segment - video segment
 *  * EncryptionSegment - encryption segment
 *
 *
 *
 */
internal enum class StreamItemType {
    MainManifest,
    SubManifest,
    Segment,
    EncryptionSegment,
    DASHRepresentation
}
