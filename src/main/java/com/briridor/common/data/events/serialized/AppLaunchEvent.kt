package com.briridor.common.data.events.serialized

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Notifies that the app launched, with the SDK build and the device's memory and storage.
 */
@JsonClass(generateAdapter = true)
data class AppLaunchEvent(
    @Json(name = "app_launch_app_id")
    val appLaunchAppId: String,
    @Json(name = "app_launch_app_version")
    val appLaunchAppVersion: String,
    @Json(name = "sdk_build")
    val sdkBuild: Int,
    @Json(name = "sdk_build_date")
    val sdkBuildDate: String,
    @Json(name = "sdk_build_info")
    val sdkBuildInfo: String,
    @Json(name = "sdk_build_version")
    val sdkBuildVersion: String,
    @Json(name = "app_launch_count")
    val appLaunchCount: Long,
    @Json(name = "device_memory_available")
    val deviceMemoryAvailable: Long,
    @Json(name = "device_memory_total")
    val deviceMemoryTotal: Long,
    @Json(name = "device_storage_available")
    val deviceStorageAvailable: Long,
    @Json(name = "device_storage_total")
    val deviceStorageTotal: Long,
    @Json(name = "event")
    override val event: Int = 1,
    @Transient
    override val name: String = "app_launch",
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
