package com.briridor.common.comms.data

import com.briridor.common.comms.internal.RequestPayload
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Lists the account's devices, optionally renaming this one or changing which may download.
 */
@JsonClass(generateAdapter = true)
class DeviceRequestPayload(
    @Json(name = "nick_name") var nickname: String? = null,
    @Json(name = "download_settings") val downloadSettings: DownloadSettingsRequestInfo? = DownloadSettingsRequestInfo(null, null)
) : RequestPayload()
