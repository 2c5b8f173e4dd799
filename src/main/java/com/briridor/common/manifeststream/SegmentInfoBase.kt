package com.briridor.common.manifeststream

/**
 * One media segment of a manifest: its position, absolute URL, duration in seconds and byte
 * range (-1 where the whole file is meant).
 */
data class SegmentInfoBase(
    val index: Int,
    val segmentUrl: String,
    val duration: Float,
    val byteRangeStart: Int,
    val byteRangeLength: Int
)
