/*
 * Gathers the current Play Billing purchases of both product types into one list. In-app products
 * are queried first and subscriptions second, each awaited in turn before the results are merged.
 */
package com.mirivan.util.extensions

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResult
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.queryPurchasesAsync

suspend fun queryAllPurchases(billingClient: BillingClient): List<Purchase> {
    // A client that is not connected yields an empty list and no query is made.
    if (!billingClient.isReady) return emptyList()

    val inAppParams = QueryPurchasesParams.newBuilder()
        .setProductType(BillingClient.ProductType.INAPP)
        .build()
    val subsParams = QueryPurchasesParams.newBuilder()
        .setProductType(BillingClient.ProductType.SUBS)
        .build()

    val inAppResult: PurchasesResult = billingClient.queryPurchasesAsync(inAppParams)
    val subsResult: PurchasesResult = billingClient.queryPurchasesAsync(subsParams)

    val all = mutableListOf<Purchase>()
    // In the result, all in-app purchases come first, then all subscriptions; nothing is
    // deduplicated.
    all.addAll(inAppResult.purchasesList)
    all.addAll(subsResult.purchasesList)
    return all
}
