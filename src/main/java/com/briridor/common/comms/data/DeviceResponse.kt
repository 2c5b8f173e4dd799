package com.briridor.common.comms.data

import com.briridor.common.comms.internal.ResponseDeviceInfo
import com.briridor.common.comms.internal.ResponseHeader
import com.briridor.common.utility.Logger
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi

@JsonClass(generateAdapter = true)
internal data class DeviceResponse(
    @Json(name = "response_header") val header: ResponseHeader,
    @Json(name = "devices") val devices: List<ResponseDeviceInfo>,
    @Json(name = "device_information") val deviceInfo: ResponseDeviceInfo)
{
    companion object {

        /**
         * Built on first use and then shared by every later call to responseFromJson.
         */
        private val responseAdapter by lazy{
            Moshi.Builder().build().adapter(DeviceResponse::class.java)
        }

        /**
         * Converts a device response JSON string into an object representation
         * @param json string representing the response
         * @return The object representation, null if parsing the json did not succeed
         */
        fun responseFromJson(json: String): DeviceResponse? {
            // Any exception, such as malformed JSON or a missing required field, is logged and
            // turned into null, so callers must check for null instead of catching.
            return try {
                responseAdapter.fromJson(json)
            } catch (e: Exception) {
                Logger.Forest.e(e)
                null
            }
        }
    }
}
