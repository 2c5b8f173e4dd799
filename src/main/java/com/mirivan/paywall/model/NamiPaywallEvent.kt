package com.mirivan.paywall.model

import com.mirivan.billing.NamiPurchase
import com.mirivan.paywall.NamiSKU

/**
 * Only the last three fields have defaults; all others must be passed, even as null, so new fields
 * need defaults to keep callers compiling.
 */
public data class NamiPaywallEvent(
    val action: NamiPaywallAction,
    val campaignId: String?,
    val campaignName: String?,
    val campaignType: String?,
    val campaignLabel: String?,
    val campaignUrl: String?,
    val paywallId: String?,
    val paywallName: String?,
    val componentChange: NamiPaywallComponentChange?,
    val segmentId: String?,
    val externalSegmentId: String?,
    val deeplinkUrl: String?,
    val sku: NamiSKU?,
    val purchaseError: String?,
    val purchases: List<NamiPurchase>?,
    val skus: List<NamiSKU>? = null,
    val videoMetadata: NamiPaywallEventVideoMetadata? = null,
    val timeSpentOnPaywall: Double? = null
)
