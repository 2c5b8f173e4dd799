/*
 * Holds the terms-of-service and privacy-policy labels and URLs read from JSON, each field
 * optional and bound to the snake_case key in its Json annotation.
 */
package com.mirivan.paywall

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LegalCitations(
    @Json(name = "id") val id: String?,
    @Json(name = "tos_text") val tosText: String?,
    @Json(name = "tos_url") val tosUrl: String?,
    @Json(name = "privacy_text") val privacyText: String?,
    @Json(name = "privacy_url") val privacyUrl: String?,
    @Json(name = "language") val language: String?,
    @Json(name = "clickwrap_text") val clickWrapText: String?
)
