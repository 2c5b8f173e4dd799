/*
 * Holds one product record: an originalJson value plus nine required, non-null strings. Moshi code
 * generation produces its JSON adapter.
 */
package com.mirivan.api.model.namiamazonproducts

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class NamiAmazonProduct(
    val originalJson: OriginalJson,
    val originalPrice: String,
    val iconUrl: String,
    val title: String,
    val localizedPrice: String,
    val price: String,
    val type: String,
    val description: String,
    val productId: String,
    val currency: String
)
