package com.briridor.common.comms.data

import com.briridor.common.comms.internal.ResponseDeviceInfo
import com.briridor.common.comms.internal.ResponseHeader
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * A sync response read with defaults for the settings that it leaves out.
 */
@JsonClass(generateAdapter = true)
internal data class DefaultsSyncResponse(
    @Json(name = "response_header") val header: ResponseHeader,
    @Json(name = "device_information") val deviceInfo: ResponseDeviceInfo,
    @Json(name = "delete_asset") val deletedAssetUuids: List<String>?,
    @Json(name = "usedMddQuota") val usedMddQuota: Long?,
    @Json(name = "mca") val maxCopiesAsset: Long?,
    @Json(name = "mdd") val maxDownloadDevices: Long?,
    @Json(name = "mpd") val maxDownloads: Long?,
    @Json(name = "mda") val maxDownloadsAccount: Long?,
    @Json(name = "mad") val maxAssetDownload: Long?,
    @Json(name = "moff") val maxOfflineTime: Long?,
    @Json(name = "ead") val expireAferDownload: Long?,
    @Json(name = "eap") val expireAfterPlay: Long?,
    @Json(name = "rpq") val requestPermissionOnQueue: Boolean?,
    @Json(name = "app_launch_frequency") val appLaunchFrequency: Int?,
    @Json(name = "license_key") val licenseKey: String,
    @Json(name = "license_signature") val licenseSignature: String,
    @Json(name = "playback_metrics_collection_opt_out") val playMetricsCollectOptOut: Boolean?,
    @Json(name = "play_assure_ab_playback_percentage") val playAssureABPlaybackPct: Double?,
    @Json(name = "play_assure_processing_mode") val playAssureProcessingMode: Int?,
    @Json(name = "play_assure_lookahead_maximum_segment_download_count") val playAssureLookaheadMaxSegmentCount: Int?,
    @Json(name = "play_assure_lookahead_backup_level") val playAssureLookaheadBackupLevel: Int?,
    @Json(name = "play_assure_player_backup_level") val playAssurePlayerBackupLevel: Int?,
    @Json(name = "cached") val cached: Boolean?,
    @Json(name = "remote_wipe") val remoteWipe: Boolean?,
    @Json(name = "event_max_defer") val eventMaxDefer: Int?,
    @Json(name = "event_max_buffer") val eventMaxBuffer: Int?
)
