/*
 * Wraps the array found under the JSON key "products" as productList.
 */
package com.mirivan.api.model.namiamazonproducts

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class NamiAmazonProductList(
  @Json(name = "products")
  val productList: List<NamiAmazonProduct>
)
