/*
 * Request body with one optional key, marketplace_country, defaulting to null.
 */
package com.mirivan.api.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceRequestMarketplaceCountryBody(
    @Json(name = "marketplace_country")
    val marketplaceCountry: String? = null
)
