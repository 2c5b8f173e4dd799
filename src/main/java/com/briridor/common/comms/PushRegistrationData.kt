package com.briridor.common.comms

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The push service ("adm" or "gcm") and the device's token for it, as sent to the backplane.
 */
@JsonClass(generateAdapter = true)
data class PushRegistrationData(
    @Json(name = "service") val service: String = "",
    @Json(name = "token") val token: String = ""
)
