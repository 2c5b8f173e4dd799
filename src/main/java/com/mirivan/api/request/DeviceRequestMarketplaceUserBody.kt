/*
 * Request body with one optional key, marketplace_user_id, which is null when absent.
 */
package com.mirivan.api.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceRequestMarketplaceUserBody(
    @Json(name = "marketplace_user_id")
    val marketplaceUserId: String? = null
)
