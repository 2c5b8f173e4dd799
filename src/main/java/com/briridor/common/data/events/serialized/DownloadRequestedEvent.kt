package com.briridor.common.data.events.serialized

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Notifies that an asset was queued for download, with what was asked for.
 */
@JsonClass(generateAdapter = true)
data class DownloadRequestedEvent(
    @Json(name = "asset_id")
    val assetId: String,
    @Json(name = "asset_uuid")
    override val assetUuid: String?,
    @Json(name = "ads_required")
    val adsRequired: Int,
    @Json(name = "ads_provider")
    val adsProvider: Int,
    @Json(name = "asset_audio_languages")
    val assetAudioLanguages: String,
    @Json(name = "asset_audio_codecs")
    val assetAudioCodecs: String,
    @Json(name = "asset_cc_languages")
    val assetCCLanguages: String,
    @Json(name = "asset_create_reason")
    val assetCreateReason: Int,
    @Json(name = "asset_expiry_date")
    val assetExpiryDate: Long?,
    @Json(name = "asset_expiry_after_download")
    val assetExpiryAfterDownload: Long?,
    @Json(name = "asset_expiry_after_play")
    val assetExpiryAfterPlay: Long?,
    @Json(name = "asset_manifest_file_url")
    val assetManifestFileUrl: String,
    @Json(name = "asset_protection_type")
    val assetProtectionType: Int,
    @Json(name = "asset_request_audio_bitrate")
    val assetRequestAudioBitrate: Long?,
    @Json(name = "asset_request_video_bitrate")
    val assetRequestVideoBitrate: Long,
    @Json(name = "asset_selected_audio_bitrate")
    val assetSelectedAudioBitrate: Long?,
    @Json(name = "asset_selected_video_bitrate")
    val assetSelectedVideoBitrate: Long?,
    @Json(name = "asset_selected_video_bitrate_selection_type")
    val assetSelectedVideoBitrateSelectionType: Int?,
    @Json(name = "asset_type")
    val assetType: Int,
    @Json(name = "asset_resolutions")
    val assetResolutions: String?,
    @Json(name = "asset_selected_resolution")
    val assetSelectedResolution: String,
    @Json(name = "asset_fastplay")
    val assetFastplay: Int,
    @Json(name = "event")
    override val event: Int = 101,
    @Transient
    override val name: String = "download_requested",
    @Json(name = "uuid")
    override val uuid: String = LogEvent._uuid,
    @Json(name = "timestamp")
    override val timestamp: Long = LogEvent._timestamp,
    @Json(name = "user_id")
    override val userId: String = LogEvent._userId,
    @Json(name = "application_state")
    override val appState: Int = LogEvent._appState,
    @Json(name = "device_type")
    override val deviceType: String = LogEvent._deviceType,
    @Json(name = "operating_system")
    override val os: String = LogEvent._os,
    @Json(name = "bearer")
    override val bearer: Int = LogEvent._bearer,
    @Json(name = "device_id")
    override val deviceId: String = LogEvent._deviceId,
    @Json(name = "external_device_id")
    override val externalDeviceId: String? = LogEvent._externalDeviceId,
    @Json(name = "device_created")
    override val deviceCreated: Long = LogEvent._deviceCreated,
    @Json(name = "user_created")
    override val userCreated: Long = LogEvent._userCreated,
    @Json(name = "client_version")
    override val clientVersion: String = LogEvent._clientVersion,
    @Json(name = "platform")
    override val platform: Int = LogEvent._platform) : LogEvent()
