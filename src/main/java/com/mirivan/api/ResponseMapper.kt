/*
 * Maps a raw Retrofit Response to exactly one ApiResult for the downstream collector. A successful
 * response becomes a success or empty result. A failed response has its JSON error body parsed:
 * "code" selects an ApiErrorCode, and "message" or "non_field_errors" supplies the text. A 400
 * body that contains "device_platform" is treated as a device-ID mismatch. Any parsing failure
 * falls back to a generic error.
 */
package com.mirivan.api

import com.mirivan.internal.NamiLog
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Response

internal class ResponseMapper (private val collector: FlowCollector<ApiResult<Any>>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {

        val response = value as Response<Any>

        val result: ApiResult<Any> = if (response.isSuccessful) {
            // A null body or status 204 gives ApiEmptyResponse; any other successful body is
            // wrapped as it is.
            response.body()?.let { body ->
                when (response.code()) {
                    // we have nothing to do for a 204 response
                    204 -> ApiEmptyResponse<Any>()
                    else -> ApiSuccessResponse(body)
                }
            } ?: ApiEmptyResponse<Any>()
        } else {
            val errorBody = response.errorBody()?.string().orEmpty()
            // Prefers the error body text, and falls back to the HTTP status message when the body
            // is empty.
            var errorMessage = errorBody.takeIf { it.isNotEmpty() } ?: response.message()
            errorMessage = errorMessage ?: "unknown error"

            // log messages for specific issues
            when (response.code()) {
                // A 404 is only logged here; it still goes through the generic parsing below.
                404 -> NamiLog.debug("Unrecoverable error found. Nami SDK behavior might not be correct during this session")
            }

            when {
                (response.code() == 400) -> {
                    try {
                        // Example: a 400 with {"device_platform":[...]} becomes
                        // DEVICE_ID_MISMATCH, carrying the whole body text.
                        val json = JSONObject(errorMessage)
                        if (json.has("device_platform")) {
                            ApiErrorResponse(errorMessage, ApiErrorCode.DEVICE_ID_MISMATCH)
                        } else {
                            // move to catch block below
                            throw JSONException("400 API error is not for device id")
                        }
                    } catch (e: JSONException) {
                        try {
                            val json = JSONObject(errorBody)
                            val errorCode = json.optString("code")
                            // A code that matches no ApiErrorCode.code maps to UNKNOWN_ERROR.
                            val errorType = ApiErrorCode.values().firstOrNull { it.code == errorCode }
                            val typedError = errorType ?: ApiErrorCode.UNKNOWN_ERROR

                            val message = if (json.has("message")) {
                                json.getString("message")
                            } else {
                                // Without "message", the non_field_errors array is joined with
                                // commas, so ["a","b"] gives "a","b" with its quotes kept. If both
                                // keys are missing, a JSONException is thrown and the generic
                                // fallback is used.
                                json.getJSONArray("non_field_errors").join(",")
                            }
                            ApiErrorResponse(message, typedError)
                        } catch (e: JSONException) {
                            // Bodies that are not JSON, such as HTML error pages, end here with
                            // the default type UNKNOWN_ERROR.
                            ApiErrorResponse(errorMessage = "Failed to parse JSON error response")
                        }
                    }
                }

                else -> {
                    try {
                        // Same parsing as the 400 fallback, applied to every other error status.
                        val json = JSONObject(errorBody)
                        val errorCode = json.optString("code")
                        val errorType = ApiErrorCode.values().firstOrNull { it.code == errorCode }
                        val typedError = errorType ?: ApiErrorCode.UNKNOWN_ERROR

                        val message = if (json.has("message")) {
                            json.getString("message")
                        } else {
                            json.getJSONArray("non_field_errors").join(",")
                        }
                        ApiErrorResponse(message, typedError)
                    } catch (e: JSONException) {
                        ApiErrorResponse(errorMessage = "Failed to parse JSON error response")
                    }
                }
            }
        }
        collector.emit(result)
    }
}
