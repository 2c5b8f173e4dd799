/*
 * Stream item kinds: main/sub manifest, segment, encryption segment, DASH representation.
 */
package com.briridor.virtuososdk.internal.impl.manifeststream

enum class StreamItemType {
    MainManifest,
    SubManifest,
    Segment,
    EncryptionSegment,
    DASHRepresentation
}
