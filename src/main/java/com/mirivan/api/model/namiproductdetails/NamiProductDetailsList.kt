/*
 * Wraps the product_details array of a JSON response as a list of NamiProductDetails.
 */
package com.mirivan.api.model.namiproductdetails

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class NamiProductDetailsList(
    @Json(name = "product_details")
    val productDetails: List<NamiProductDetails>
)
