/*
 * Implements the billing interface for the Amazon Appstore. Purchases and product queries go to
 * PurchasingService, while acknowledge, consume, connection and restore calls do nothing.
 * PurchasingService answers asynchronously, so fetchSkuDetails only starts the request and then
 * returns an empty map. getPurchases reads stored purchases and fills in any missing NamiSKU.
 */
package com.mirivan.billing.strategy

import android.app.Activity
import com.amazon.device.iap.PurchasingService
import com.android.billingclient.api.Purchase
import com.mirivan.Nami
import com.mirivan.api.ApiErrorResponse
import com.mirivan.api.model.Paywall2
import com.mirivan.api.model.SKU
import com.mirivan.billing.BillingBase
import com.mirivan.billing.BillingManager2
import com.mirivan.billing.NamiPurchase
import com.mirivan.billing.NamiPurchaseManager
import com.mirivan.billing.ValidatePurchaseFailure
import com.mirivan.paywall.NamiSKU
import com.mirivan.store.StoreState

internal class AmazonPurchaseStrategy : BillingManager2 {

    override fun acknowledgePurchase(namiPurchase: NamiPurchase) {
        // No-op for Amazon purchases
    }

    override fun consumePurchase(skuRefId: String) {
        // No-op for Amazon purchases
    }

    override fun endConnection() {
        // No-op for Amazon purchases
    }

    /**
     * A purchase without a namiSku is rebuilt. Its SKU is looked up by skuId, and if that SKU has
     * no Amazon product, one is taken from StoreState.pendingEntries by skuId. Purchases that
     * already have a namiSku pass through unchanged.
     */
    override fun getPurchases(): ArrayList<NamiPurchase> = ArrayList(Nami.refs.sessionRepository.value.loadPurchases().toList().map { namiPurchase -> if(namiPurchase.namiSku == null) {
        var sku = NamiPurchaseManager.getNamiSKUBySkuRefId(namiPurchase.skuId)
            if (sku.amazonProduct == null) {
                sku = sku.copy(namiAmazonProduct = StoreState.pendingEntries[sku.skuId])
            }
            NamiPurchase(
            0,
            namiPurchase.expires,
            namiPurchase.purchaseSource,
            sku.skuId,
            sku.id,
            namiPurchase.transactionIdentifier,
            namiPurchase.purchaseToken,
            sku.amazonProduct?.description,
            sku
        ) } else { namiPurchase } })

    override suspend fun fetchSkuDetails(paywalls: List<Paywall2>, entitledProducts: List<SKU>?): Map<String, NamiSKU> {

        // Gathers the skuRefId of every product in every paywall's groups; null lists add nothing,
        // and toSet drops duplicates before the request is sent.
        val skusRefIds = paywalls.flatMap { it.productGroups()
            ?.flatMap { productGroup -> productGroup.products?.map { sku -> sku.skuRefId } ?: listOf() }
            ?: listOf() }

        if (skusRefIds.isNotEmpty())
          PurchasingService.getProductData(skusRefIds.toSet())

        return mapOf<String, NamiSKU>()
    }

    override suspend fun handlePurchase(purchase: Purchase?): BillingBase {
        // Returns a failure with an empty error response for any input, including null.
        return ValidatePurchaseFailure(ApiErrorResponse())
    }

    override fun launchBillingFlow(
        act: Activity,
        skuRefId: String,
        entityId: String?,
    ) {
        PurchasingService.purchase(skuRefId)
    }
    override suspend fun restorePurchases() {
        // No-op for Amazon purchases
     }

    override fun startConnection() {
        // No-op for Amazon purchases
    }
}
