package com.briridor.common.comms.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The header of every backplane response: its time, result code and text, and its signature.
 */
@JsonClass(generateAdapter = true)
data class ResponseHeader(
    @Json(name = "timestamp") val timestamp: Long,
    @Json(name = "response_code") val code: Int,
    @Json(name = "response_string") val response: String,
    @Json(name = "x-sig") val xsig: String?
)
