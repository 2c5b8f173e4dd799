/*
 * Consumes through the Google Play billing client every active purchase whose product list
 * contains the given id, so a purchase holding several products is consumed as a whole.
 */
package com.mirivan.billing

import com.mirivan.util.extensions.consumePurchase

suspend fun consumeMatchingPurchases(sku: String) {
    NamiPurchaseManager.activePurchases(true).forEach { activePurchase ->
        if (activePurchase.products.contains(sku)) {
            BillingManager.billingClient.consumePurchase(activePurchase)
        }
    }
}
