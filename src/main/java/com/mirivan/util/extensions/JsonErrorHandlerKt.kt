package com.mirivan.util.extensions

import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonEncodingException
import org.json.JSONException

/**
 * Moshi and org.json parse errors are dropped. Every other throwable is rethrown unchanged.
 */
internal fun Throwable.rethrowUnlessJsonError() {
    when (this) {
        is JsonDataException,
        is JsonEncodingException,
        is JSONException -> {
            // JSON errors are swallowed
        }

        else -> throw this
    }
}

/**
 * The same for a failed result: JSON errors stay in it, others are rethrown.
 */
internal fun <T> Result<T>.rethrowUnlessJsonError(): Result<T> = onFailure { it.rethrowUnlessJsonError() }
