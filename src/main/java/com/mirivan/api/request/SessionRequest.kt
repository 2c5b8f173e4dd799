package com.mirivan.api.request

import com.squareup.moshi.Json

/**
 * A session's start (with the platform) or its end.
 */
data class SessionRequest(
    @Json(name = "start_date_time") val startDateTime: String? = null,
    @Json(name = "platform") val platform: String? = null,
    @Json(name = "end_date_time") val endDateTime: String? = null,
)
