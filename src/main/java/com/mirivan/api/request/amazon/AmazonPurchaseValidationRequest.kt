/*
 * Holds the five nullable purchase fields sent for validation, each mapped to a snake_case JSON
 * key, with a Moshi-generated adapter.
 */
package com.mirivan.api.request.amazon

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class AmazonPurchaseValidationRequest(
    @Json(name = "localized_price") val localizedPrice: String?,
    @Json(name = "marketplace_country") val marketplaceCountry: String?,
    @Json(name = "purchase_env") val purchaseEnv: String?,
    @Json(name = "receipt_id") val receiptId: String?,
    @Json(name = "user_id") val userId: String?
)
