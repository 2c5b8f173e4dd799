package com.briridor.common.data.events.serialized

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Notifies that fastplay content of an asset was prepared.
 */
@JsonClass(generateAdapter = true)
data class FastplayInitiatedEvent(
    @Json(name = "asset_id")
    val assetId: String,
    @Json(name = "asset_uuid")
    override val assetUuid: String?,
    @Json(name = "downloaded_fastplay_bytes")
    val downloadedFastplayBytes: Long,
    @Json(name = "downloaded_fastplay_seg")
    val downloadedFastplaySeg: Long,
    @Json(name = "drm_status")
    val drmStatus: Int,
    @Json(name = "expected_fastplay_bytes")
    val expectedFastplayBytes: Long,
    @Json(name = "filled_fastplay_bytes")
    val filledFastplayBytes: Long,
    @Json(name = "filled_fastplay_seg")
    val filledFastplaySeg: Long,
    @Json(name = "play_manifest_hash")
    val playManifestHash: String,
    @Json(name = "play_manifest_url")
    val playManifestUrl: String,
    @Json(name = "total_fastplay_seg")
    val totalFastplaySeg: Long,
    @Json(name = "event")
    override val event: Int = 107,
    @Transient
    override val name: String = "fastplay_initiated",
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
