package com.briridor.common.data.events.serialized

import com.briridor.common.repository.interfaces.IEventRepository

/**
 * Plain value holder. As a data class, equality and hashCode cover all nine fields. Byte counts
 * and segment counts are kept as separate fields and are not derived from each other here.
 */
data class FastplayInitiatedEventData(
    /**
     *  The number of bytes of Fastplay content downloaded
     */
    val downloadedFastplayBytes: Long,
    /**
     *  The number of Fastplay content segments downloaded
     */
    val downloadedFastplaySeg: Long,
    /**
     *  The status of any asset DRM
     */
    val drmStatus: IEventRepository.DRMStatus,
    /**
     * The total number of expected Fastplay bytes
     */
    val expectedFastplayBytes: Long,
    /**
     * The number of filled Fastplay bytes
     */
    val filledFastplayBytes: Long,
    /**
     * The number of filled Fastplay segments
     */
    val filledFastplaySeg: Long,
    /**
     * The hash of the play manifest
     */
    val playManifestHash: String,
    /**
     * The url of the play manifest that the Fastplay content relates to
     */
    val playManifestUrl: String,
    /**
     * The number of Fastplay segments in the asset
     */
    val totalFastplaySeg: Long
)
