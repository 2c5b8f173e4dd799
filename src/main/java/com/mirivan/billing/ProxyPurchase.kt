package com.mirivan.billing

import com.android.billingclient.api.Purchase
import com.mirivan.paywall.NamiPurchaseSource

/**
 * A purchase made without the store (bypass-store mode): the purchase JSON, when it expires
 * (epoch milliseconds) and where it was made.
 */
data class ProxyPurchase(
    val json: String,
    val expires: Long,
    val source: NamiPurchaseSource,
) {
    fun toPurchase(): Purchase = Purchase(json, "")
}
