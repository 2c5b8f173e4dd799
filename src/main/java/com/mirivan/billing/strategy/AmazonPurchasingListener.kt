/*
 * Handles two kinds of Amazon IAP callback. Product data replaces the shared Amazon product list
 * wholesale, but only on success. A purchase reply does the opposite: success is ignored here, and
 * any other status is reported as a failure. That failure goes both to purchase-state listeners
 * and as a published complete result.
 */
package com.mirivan.billing.strategy

import com.amazon.device.iap.PurchasingListener
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.PurchaseResponse
import com.mirivan.api.model.namiamazonproducts.NamiAmazonProduct
import com.mirivan.api.model.namiamazonproducts.OriginalJson
import com.mirivan.billing.NamiPurchaseCompleteResult
import com.mirivan.billing.NamiPurchaseManager
import com.mirivan.billing.NamiPurchaseState
import com.mirivan.billing.publishResult
import com.mirivan.internal.AmazonProductsState

/**
 * Amazon IAP's answers to the Amazon strategy's requests: the Appstore's products become the
 * Amazon products that paywalls show, and a purchase that does not succeed ends as failed.
 */
internal object AmazonPurchasingListener : PurchasingListener {

    override fun onProductDataResponse(response: ProductDataResponse) {
        // On a failed or unsupported request, the previously stored products stay as they were.
        if (response.requestStatus != ProductDataResponse.RequestStatus.SUCCESSFUL) return
        // One product per entry in productData; the Appstore price fills several price fields of
        // NamiAmazonProduct.
        AmazonProductsState.amazonProducts = response.productData.values.map {
            NamiAmazonProduct(
                OriginalJson(it.sku, it.productType, it.description, it.price, it.smallIconUrl, it.title,
                    subscriptionPeriod = it.subscriptionPeriod, freeTrialPeriod = it.freeTrialPeriod, promotions = null),
                it.price, it.smallIconUrl, it.title, it.price, it.price, it.productType, it.description, it.sku, ""
            )
        }
    }

    override fun onPurchaseResponse(response: PurchaseResponse) {
        // Only unsuccessful statuses go on; a successful purchase gets no handling here.
        if (response.requestStatus == PurchaseResponse.RequestStatus.SUCCESSFUL) return
        val message = "Amazon purchase ended: ${response.requestStatus}"
        NamiPurchaseManager.notify(NamiPurchaseState.FAILED, message)
        // The failure result carries the message but no response code and no purchase.
        NamiPurchaseCompleteResult(false, null, message, null).publishResult()
    }
}
