/*
 * SKU kinds, with the lowercase names Moshi uses in JSON.
 */
package com.mirivan.paywall

import com.squareup.moshi.Json

enum class NamiSKUType {
    @Json(name = "unknown") UNKNOWN,
    @Json(name = "subscription") SUBSCRIPTION,
    @Json(name = "one_time_purchase") ONE_TIME_PURCHASE,
}
