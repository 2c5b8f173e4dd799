package com.briridor.common.comms.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * An event the backplane did not accept, and why.
 */
@JsonClass(generateAdapter = true)
data class LogEventResponseItem(
    @Json(name = "event_uuid") val eventUuid: String,
    @Json(name = "error_reason") val errorReason: String
)
