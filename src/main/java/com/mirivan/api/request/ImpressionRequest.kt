package com.mirivan.api.request

import com.squareup.moshi.Json

/**
 * A paywall shown for a campaign rule.
 */
data class ImpressionRequest(
    @Json(name = "paywall") val paywallId: String,
    @Json(name = "campaign_rule") val campaignRuleId: String?,
    @Json(name = "segment") val segment: String?,
)
