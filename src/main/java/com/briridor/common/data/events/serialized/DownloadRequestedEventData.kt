package com.briridor.common.data.events.serialized

import com.briridor.common.repository.interfaces.IEventRepository

/**
 * What was asked for when an asset was queued for download.
 */
data class DownloadRequestedEventData(
    val adsRequired: Boolean,
    val adsProvider: IEventRepository.AdsProvider,
    val assetAudioLanguages: String,
    val assetAudioCodecs: String,
    val assetCCLanguages: String,
    val assetCreateReason: IEventRepository.AssetCreateReason,
    val assetExpiryDate: Long?,
    val assetExpiryAfterDownload: Long?,
    val assetExpiryAfterPlay: Long?,
    val assetManifestFileUrl: String,
    val assetProtectionType: IEventRepository.AssetProtectionType,
    val assetRequestAudioBitrate: Long?,
    val assetRequestVideoBitrate: Long,
    val assetSelectedAudioBitrate: Long?,
    val assetSelectedVideoBitrate: Long?,
    val assetSelectedVideoBitrateSelectionType: IEventRepository.AssetSelectedVideoBitrateSelectionType?,
    val assetType: IEventRepository.AssetType,
    val assetResolutions: String?,
    val assetSelectedResolution: String,
    val assetFastplay: Boolean
)
