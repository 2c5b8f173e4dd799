/*
 * An identifier from outside the SDK, with its type and optional namespace.
 */
package com.mirivan.api.request

import com.squareup.moshi.Json

data class ExternalIdentifier(
    @Json(name = "id") val id: String,
    @Json(name = "namespace") val namespace: String?,
    @Json(name = "type") val type: String,
)
