/*
 * Validates purchases, prefetches paywall images, then hands the purchase list to BillingManager
 * for acknowledgement.
 */
package com.mirivan.internal

import com.android.billingclient.api.Purchase
import com.mirivan.api.model.Paywall2
import com.mirivan.billing.BillingManager
import com.mirivan.billing.NamiPurchaseManager

internal class PurchaseSyncTask(
    private val owner: DeviceSync,
    private val paywalls: List<Paywall2>,
    private val purchases: List<Purchase>
) {
    suspend fun run() {
        NamiPurchaseManager.validatePurchases()
        owner.prefetchPaywallImages(paywalls)

        // An empty list, as on Amazon devices, skips the billing call.
        if (purchases.isNotEmpty()) {
            BillingManager.acknowledgeUnacknowledgedPurchases(purchases)
        }
    }
}
