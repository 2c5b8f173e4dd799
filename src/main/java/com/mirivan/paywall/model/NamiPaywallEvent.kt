package com.mirivan.paywall.model

import com.mirivan.billing.NamiPurchase
import com.mirivan.paywall.NamiSKU

/**
 * The campaign and paywall fields must be passed, even as null; the others default to null.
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
    val componentChange: NamiPaywallComponentChange? = null,
    val segmentId: String? = null,
    val externalSegmentId: String? = null,
    val deeplinkUrl: String? = null,
    val sku: NamiSKU? = null,
    val purchaseError: String? = null,
    val purchases: List<NamiPurchase>? = null,
    val skus: List<NamiSKU>? = null,
    val videoMetadata: NamiPaywallEventVideoMetadata? = null,
    val timeSpentOnPaywall: Double? = null
)
