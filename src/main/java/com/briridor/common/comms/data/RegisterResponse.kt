/*
 * Holds the registration reply, a header plus device information, and offers a helper that parses
 * a JSON string into it. The helper uses one lazily created adapter from a default Moshi instance
 * and turns any exception thrown while parsing into a null result, after passing the exception to
 * Logger.Forest.d.
 */
package com.briridor.common.comms.data

import com.briridor.common.comms.internal.ResponseDeviceInfo
import com.briridor.common.comms.internal.ResponseHeader
import com.briridor.common.utility.Logger
import com.squareup.moshi.Json
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi

/**
 * Register response data class
 *
 * @param header Response header
 * @param deviceInfo Device information
 */
@JsonClass(generateAdapter = true)
data class RegisterResponse(@Json(name = "response_header") val header: ResponseHeader,
                            @Json(name="device_information") val deviceInfo: ResponseDeviceInfo) {
    companion object {
        /**
         * The adapter is built on the first call and then reused for every later call.
         */
        private val responseAdapter: JsonAdapter<RegisterResponse> by lazy {
            Moshi.Builder().build().adapter(RegisterResponse::class.java)
        }

        /**
         * Returns null instead of throwing when the string cannot be parsed into a
         * RegisterResponse.
         */
        fun responseFromJson(json: String): RegisterResponse? {
            var response: RegisterResponse? = null
            try {
                response = responseAdapter.fromJson(json)
            } catch (e: Exception) {
                // Parse failures yield a null response.
                Logger.Forest.d(e)
            }
            return response
        }
    }
}
