/*
 * Holds one product record whose text fields are required, with defaults of 0 for
 * coinsRewardsAmount and null for freeTrialPeriod, converted to and from JSON by
 * OriginalJsonJsonAdapter.
 */
package com.mirivan.api.model.namiamazonproducts

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class OriginalJson(
    val sku: String,
    val productType: String,
    val description: String,
    val price: String,
    val smallIconUrl: String,
    val title: String,
    val coinsRewardsAmount: Int? = 0,
    val subscriptionPeriod: String,
    val freeTrialPeriod: String? = null,
    val promotions: List<Promotion>?
)
