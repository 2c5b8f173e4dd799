package com.briridor.common.comms.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The result of a backplane request: its time, code (0 for success, negative for an error), text
 * and HTTP status.
 */
@JsonClass(generateAdapter = true)
data class ServerErrorPayload(
    @Json(name = "timestamp") val timestamp: Long,
    @Json(name = "response_code") val code: Int,
    @Json(name = "response_string") val message: String,
    @Json(name = "status_code") var status: Int? = null
)
