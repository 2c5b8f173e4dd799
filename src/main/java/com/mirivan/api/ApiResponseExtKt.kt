/*
 * Helpers for reading API results: pulling an id out of a JSON body, turning error results into
 * NamiError, and decoding paged list bodies with Moshi.
 */
package com.mirivan.api

import com.mirivan.api.response.ListResponse
import com.mirivan.internal.NamiContext
import com.mirivan.internal.NamiLog
import com.mirivan.util.NamiError
import com.mirivan.util.extensions.listResponseAdapter
import org.json.JSONException
import org.json.JSONObject

/**
 * @suppress
 */

internal fun ApiSuccessResponse<*>.extractId(): String? {
    return try {
        // The body must be a JSON string. A missing "id" key also throws JSONException, which
        // gives null.
        JSONObject(body as String).getString("id")
    } catch (e: JSONException) {
        NamiLog.warn("app config json parsing exception occurred!")
        null
    }
}

internal fun ApiResult<*>.toNamiError(): NamiError? {
    return when (this) {
        is ApiErrorResponse -> {
            NamiError(errorMessage)
        }
        else -> {
            null
        }
    }
}

internal fun <T> ApiSuccessResponse<*>.parseListResponse(clazz: Class<T>): ListResponse<T>? {
    return try {
        // Any failure, such as a body that is not a String or malformed JSON, is logged and
        // returns null.
        NamiContext.MoshiFactory.createMoshi().listResponseAdapter(clazz).fromJson(body as String) as ListResponse<T>?
    } catch (e: Exception) {
        NamiLog.warn("ListResponse of $clazz Response json parsing exception occurred with $e")
        null
    }
}
