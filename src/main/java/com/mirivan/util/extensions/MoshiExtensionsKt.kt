/*
 * Builds a Moshi adapter for ListResponse parameterized by an element class given at runtime.
 */
package com.mirivan.util.extensions

import com.mirivan.api.response.ListResponse
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

internal fun <T> Moshi.listResponseAdapter(
    clazz: Class<T>
): JsonAdapter<ListResponse<T>> {
    val adapter: JsonAdapter<ListResponse<T>> =
        this.adapter(Types.newParameterizedType(ListResponse::class.java, clazz))
    // nullSafe turns JSON null into a null result; lenient accepts non-strict JSON.
    return adapter.nullSafe().lenient()
}
