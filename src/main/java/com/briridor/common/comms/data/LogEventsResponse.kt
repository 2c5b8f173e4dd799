package com.briridor.common.comms.data

import com.briridor.common.comms.internal.ResponseHeader
import com.briridor.common.utility.Logger
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi

/**
 * errors is nullable, so a response without event_error still parses. header is required, and
 * leaving it out makes the parse fail.
 */
@JsonClass(generateAdapter = true)
internal data class LogEventsResponse(
    @Json(name = "response_header") val header: ResponseHeader,
    @Json(name = "event_error") var errors: List<LogEventResponseItem>?
) {
    companion object {

        private val responseAdapter by lazy{
            Moshi.Builder().build().adapter(LogEventsResponse::class.java)
        }

        /**
         * Converts a log events response JSON string into an object representation
         * @param json string representing the response
         * @return The object representation, null if parsing the json did not succeed
         */
        fun responseFromJson(json: String): LogEventsResponse? {
            // Parse failures are logged and returned as null, and nothing is thrown to the caller.
            return try {
                responseAdapter.fromJson(json)
            } catch (e: Exception) {
                Logger.Forest.e(e)
                null
            }
        }
    }
}
