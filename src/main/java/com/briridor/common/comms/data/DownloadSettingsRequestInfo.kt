package com.briridor.common.comms.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The devices whose downloads are to be enabled and disabled.
 */
@JsonClass(generateAdapter = true)
data class DownloadSettingsRequestInfo(
    @Json(name = "devices_enabled") val devicesEnabled: List<String>?,
    @Json(name = "devices_disabled") val devicesDisabled: List<String>?
)
