/*
 * Processing states of a stream item: continuing, parsed, selected, stored.
 */
package com.briridor.virtuososdk.internal.impl.manifeststream

enum class StreamItemProcessingStatus {
    Continuing,
    ParseComplete,
    SelectionComplete,
    Stored
}
