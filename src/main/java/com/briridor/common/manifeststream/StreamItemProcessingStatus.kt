package com.briridor.common.manifeststream

/**
 * Status of the processing of these stream elements. * When processing a parsed manifest or iterating on segments we need to
 * know the proper result state.
 */
internal enum class StreamItemProcessingStatus {
    Continuing,
    AllSegmentsDownloaded,
    AllSegmentsWithSomeAlternativeSegmentsDownloaded,
    SegmentLookaheadTerminated
}
