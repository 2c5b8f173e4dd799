package com.mirivan.api.model

import com.squareup.moshi.Json

/**
 * The app platform's settings from the server; capabilities holds the plan's feature names.
 */
data class AppConfig(
    @Json(name = "id") val id: String?,
    @Json(name = "capabilities") val capabilities: List<String>?,
)
