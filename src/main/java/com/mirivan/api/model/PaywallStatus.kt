/*
 * A paywall's publishing state, by the lowercase names the server sends.
 */
package com.mirivan.api.model

import com.squareup.moshi.Json

enum class PaywallStatus {
    @Json(name = "published") PUBLISHED,
    @Json(name = "draft") DRAFT,
    @Json(name = "undefined") UNDEFINED,
}
