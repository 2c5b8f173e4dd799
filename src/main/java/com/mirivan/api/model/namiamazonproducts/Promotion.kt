/*
 * Pairs a promotion type with an optional list of its plans.
 */
package com.mirivan.api.model.namiamazonproducts

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Promotion(
    val promotionType: String,
    val promotionPlans: List<PromotionPlan>?
)
