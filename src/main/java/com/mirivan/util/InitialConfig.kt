package com.mirivan.util

import com.mirivan.api.model.AppConfig
import com.mirivan.api.model.CampaignRule
import com.mirivan.api.model.Paywall2
import com.mirivan.api.model.SKU
import com.squareup.moshi.Json

/**
 * Data the app ships for its first start, before the server has answered.
 */
data class InitialConfig(
    @Json(name = "appConfig") val appConfig: AppConfig? = null,
    @Json(name = "campaign_rules") val campaigns: List<CampaignRule>? = null,
    @Json(name = "paywalls") val paywalls: List<Paywall2>? = null,
    @Json(name = "products") val products: List<SKU>? = null,
)
