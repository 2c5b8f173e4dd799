/*
 * Holds an optional ServerErrorPayload under the response_header key. Its companion helpers build
 * an error response, serialize it and parse it back through one shared Moshi adapter.
 */
package com.briridor.common.comms.data

import com.briridor.common.utility.Logger
import com.squareup.moshi.Json
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi

@JsonClass(generateAdapter = true)
class ServerErrorResponse {

    @Json(name = RESPONSE_HEADER_TAG)
    var responseData: ServerErrorPayload? = null

    companion object {

        const val RESPONSE_HEADER_TAG = "response_header"

        private val errorAdapter by lazy {
            Moshi.Builder()
                .build().adapter(ServerErrorResponse::class.java)
        }

        fun jsonErrorString(response: ServerErrorResponse) : String {
            return errorAdapter.toJson(response)
        }

        /**
         * Any parse failure, such as malformed JSON or a missing required payload key, is logged
         * and returned as null.
         */
        fun responseFromString(json: String): ServerErrorResponse? {
            return try {
                errorAdapter.fromJson(json)
            } catch (e: Exception) {
                Logger.d(e)
                null
            }
        }

        /**
         * The payload's timestamp is the current wall-clock time in milliseconds.
         */
        fun buildErrorResponse(code: Int, msg: String, status: Int) : ServerErrorResponse {
            return ServerErrorResponse().apply{
                responseData =
                    ServerErrorPayload(
                        System.currentTimeMillis(),
                        code, msg, status)
            }
        }
    }
}
