package com.mirivan.api.request

import com.squareup.moshi.Json

/**
 * A store transaction, reported to the server.
 */
data class TransactionRequest(
    @Json(name = "sku") val skuId: String,
    @Json(name = "transaction_id") val transactionId: String?,
    @Json(name = "purchase_date") val purchaseDate: String?,
    @Json(name = "purchase_token") val purchaseToken: String?,
)
