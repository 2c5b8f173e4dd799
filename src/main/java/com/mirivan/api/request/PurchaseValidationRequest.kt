/*
 * Request body with a purchase's platform, store token and SKU id.
 */
package com.mirivan.api.request

import com.squareup.moshi.Json

data class PurchaseValidationRequest(
    @Json(name = "platform") val platform: String,
    @Json(name = "purchase_token") val purchaseToken: String,
    @Json(name = "sku") val skuId: String,
)
