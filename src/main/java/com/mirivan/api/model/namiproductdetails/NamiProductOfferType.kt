/*
 * Lists the offer kinds, and each constant's value and @Json name carry the same string.
 */
package com.mirivan.api.model.namiproductdetails

import com.squareup.moshi.Json

enum class NamiProductOfferType(val value: String) {
    @Json(name = "intro") INTRO("intro"),
    @Json(name = "promo") PROMO("promo"),
    @Json(name = "offer") OFFER("offer")
}
