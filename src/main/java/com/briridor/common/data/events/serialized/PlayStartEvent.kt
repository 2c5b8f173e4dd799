package com.briridor.common.data.events.serialized

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Notifies that playback of an asset began, with the time to first frame.
 */
@JsonClass(generateAdapter = true)
data class PlayStartEvent(
    @Json(name = "asset_id")
    val assetId: String,
    @Json(name = "asset_uuid")
    override val assetUuid: String?,
    @Json(name = "ttff")
    val ttff: Double,
    @Json(name = "event")
    override val event: Int = 11,
    @Transient
    override val name: String = "play_start",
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
