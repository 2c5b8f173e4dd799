/*
 * Holds one promotion price step; all three fields are required when parsed.
 */
package com.mirivan.api.model.namiamazonproducts

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PromotionPlan(
  val promotionPricePeriod: String,
  val promotionPrice: String,
  val promotionPriceCycles: Int
)
