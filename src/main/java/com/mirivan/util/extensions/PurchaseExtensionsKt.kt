/*
 * Processes purchases reported by the Play Billing client. Each purchased, unacknowledged purchase
 * without the proxy token is validated on a coroutine. One-time products are then recorded in the
 * session, and subscriptions are acknowledged; outcomes are published through
 * PurchaseCompleteNotifier. Proxy-token entries are skipped here, but cleanupPurchaseCache keeps
 * them in the shared StoreState.activeSkus list when it rebuilds that list from a fresh query.
 * toNamiPurchase maps a store purchase to the library's record, and consumePurchase consumes a
 * token and notifies PURCHASED when it succeeds.
 */
package com.mirivan.util.extensions

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.consumePurchase
import com.mirivan.Nami
import com.mirivan.billing.NamiPurchase
import com.mirivan.billing.NamiPurchaseCompleteResult
import com.mirivan.billing.NamiPurchaseManager
import com.mirivan.billing.NamiPurchaseState
import com.mirivan.billing.PurchaseCompleteNotifier
import com.mirivan.billing.ValidateGooglePurchaseSuccess
import com.mirivan.billing.ValidatePurchaseFailure
import com.mirivan.internal.NamiLog
import com.mirivan.paywall.NamiPurchaseSource
import com.mirivan.paywall.NamiSKUType
import com.mirivan.store.StoreState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun List<Purchase>.handlePurchases(
    billingClient: BillingClient,
    silent: Boolean,
) {
    // Ignore Nami proxy tokens.
    val purchases =
        this.filter {
            // Proxy tokens are dropped so they are never validated or acknowledged here; these are
            // the same entries that cleanupPurchaseCache carries over.
            it.purchaseToken != "PROXY_TOKEN"
        }

    for (purchase in purchases) {
        when (purchase.purchaseState) {
            Purchase.PurchaseState.PURCHASED -> {
                if (!purchase.isAcknowledged) {
                    NamiLog.debug(
                        "Unacknowledged purchase: ${purchase.orderId} ${purchase.products} ${purchase.purchaseToken}",
                    )
                    // Each unacknowledged purchase gets its own IO coroutine, so handlePurchases
                    // returns before validation or acknowledgement finishes, and results arrive
                    // later through the notifier.
                    CoroutineScope(Dispatchers.IO).launch {
                        when (val validationResponse = NamiPurchaseManager.validatePurchase(purchase)) {
                            is ValidatePurchaseFailure ->
                                {
                                    NamiLog.debug("Failed to validate purchase")
                                    // When silent, a validation failure is only logged. Otherwise
                                    // a failed result with response code 0 and the server's error
                                    // message is published.
                                    if (!silent) {
                                        val errorMessage =
                                            validationResponse.apiResponse.errorMessage
                                        PurchaseCompleteNotifier.publishResult(
                                            NamiPurchaseCompleteResult(
                                                false,
                                                0,
                                                "Purchase validation failed with error => $errorMessage",
                                                null,
                                            ),
                                        )
                                    }
                                }

                            is ValidateGooglePurchaseSuccess ->
                                {
                                    // The SKU type and the purchase passed on both come from the
                                    // validation response, not from the loop variable.
                                    when (validationResponse.namiSKUType) {
                                        NamiSKUType.ONE_TIME_PURCHASE -> {
                                            handleOneTimePurchase(
                                                billingClient,
                                                validationResponse.purchase,
                                            )
                                        }
                                        NamiSKUType.SUBSCRIPTION -> {
                                            acknowledgePurchase(
                                                billingClient,
                                                validationResponse.purchase,
                                            )
                                        }
                                        else -> {
                                            NamiLog.debug("Unsupported skuType")
                                        }
                                    }
                                }
                        }
                    }
                } else {
                    NamiLog.debug(
                        "Acknowledged purchase: ${purchase.orderId} ${purchase.products} ${purchase.purchaseToken}",
                    )
                }
            }

            // Pending purchases are only logged, and any other state hits the empty branch;
            // neither is validated.
            Purchase.PurchaseState.PENDING -> {
                NamiLog.debug(
                    "Pending purchase: ${purchase.orderId} ${purchase.products} ${purchase.purchaseToken}",
                )
            }
            else ->
                {
                }
        }
    }
}

private suspend fun handleOneTimePurchase(
    billingClient: BillingClient,
    purchase: Purchase,
) {
    val namiPurchaseEnabled = Nami.purchaseManagementEnabled()
    // Comparing with != false means a null from purchaseManagementEnabled counts as enabled. Only
    // an explicit false skips recording and publishing, and in that case nothing at all is
    // published for a one-time purchase.
    if (namiPurchaseEnabled != false) {
        // The source is CAMPAIGN whenever StoreState.currentPaywall is set, and MARKETPLACE
        // otherwise.
        val context =
            if (StoreState.currentPaywall == null) {
                NamiPurchaseSource.MARKETPLACE
            } else {
                NamiPurchaseSource.CAMPAIGN
            }

        Nami.getRefs().sessionRepository.value.recordPurchase(
            purchase,
            purchase.toNamiPurchase(context),
        )

        // Re-queries purchases and rebuilds the active SKU cache before the success result is
        // published, so listeners see the updated cache.
        val updatedPurchasesResult = queryAllPurchases(billingClient)
        cleanupPurchaseCache(updatedPurchasesResult)

        PurchaseCompleteNotifier.publishResult(
            NamiPurchaseCompleteResult(
                true,
                BillingClient.BillingResponseCode.OK,
                null,
                purchase = purchase.toNamiPurchase(context),
            ),
        )
        // Here the one-time purchase is not consumed; only the PENDING state is notified, while
        // consumePurchase is the path that notifies PURCHASED.
        NamiPurchaseManager.notify(NamiPurchaseState.PENDING)
    }
}

private suspend fun acknowledgePurchase(
    billingClient: BillingClient,
    purchase: Purchase,
) {
    val context =
        if (StoreState.currentPaywall == null) {
            NamiPurchaseSource.MARKETPLACE
        } else {
            NamiPurchaseSource.CAMPAIGN
        }

    val namiPurchaseEnabled = Nami.purchaseManagementEnabled()
    // Unlike the one-time path, an explicit false publishes a failed result with a null response
    // code and skips acknowledgement.
    if (namiPurchaseEnabled == false) {
        PurchaseCompleteNotifier.publishResult(
            NamiPurchaseCompleteResult(
                false,
                null,
                null,
                null,
            ),
        )
        return
    }

    // The returned list is not used, and this path does not call cleanupPurchaseCache, so
    // activeSkus is not rebuilt for subscriptions.
    queryAllPurchases(billingClient)
    val acknowledgePurchaseParams =
        AcknowledgePurchaseParams
            .newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
    // This is the suspending billing-ktx call. A non-OK response only logs the first product id
    // and publishes no result.
    val result = billingClient.acknowledgePurchase(acknowledgePurchaseParams)

    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
        NamiLog.info("Purchase Order ${purchase.orderId} was acknowledged.")
        PurchaseCompleteNotifier.publishResult(
            NamiPurchaseCompleteResult(
                true,
                result.responseCode,
                null,
                purchase = purchase.toNamiPurchase(context),
            ),
        )
    } else {
        NamiLog.debug("Couldn't acknowledge subscription for ${purchase.products[0]}.")
    }
}

/**
 * Proxy entries are captured before the clear and appended after the fresh list. For example, a
 * cache of [A, proxyP] and a query returning [A, B] leaves [A, B, proxyP].
 */
internal fun cleanupPurchaseCache(purchasesResult: List<Purchase>) {
    val cachedPurchaseProxies = StoreState.activeSkus.filter { it.purchaseToken == "PROXY_TOKEN" }
    StoreState.activeSkus.clear()
    StoreState.activeSkus.addAll(purchasesResult)
    StoreState.activeSkus.addAll(cachedPurchaseProxies)
    NamiLog.debug("cleanupPurchaseCache")
    NamiLog.debug(StoreState.activeSkus.toString())
}

internal fun Purchase.toNamiPurchase(
    namiPurchaseSource: NamiPurchaseSource,
    skuIdRef: String? = null,
): NamiPurchase {
    val refSKU =
        if (skuIdRef != null) {
            // When skuIdRef is given it wins, even if the purchase's products do not list it; that
            // mismatch only logs a warning.
            NamiPurchaseManager.getNamiSKUBySkuRefId(skuIdRef).apply {
                if (!this@toNamiPurchase.products.contains(skuIdRef)) {
                    NamiLog.warn("Expecting purchase to contain skuId=$skuIdRef")
                }
            }
        } else {
            // Without skuIdRef, the first product id of the purchase selects the SKU.
            NamiPurchaseManager.getNamiSKUBySkuRefId(products[0])
        }

    return NamiPurchase(
        purchaseInitiatedTimestamp = this.purchaseTime,
        purchaseSource = namiPurchaseSource,
        skuId = refSKU.skuId,
        skuRefId = refSKU.id,
        transactionIdentifier = this.orderId,
        purchaseToken = this.purchaseToken,
        localizedDescription = refSKU.productDetails?.description,
        namiSku = refSKU,
    )
}

internal suspend fun BillingClient.consumePurchase(purchase: Purchase) {
    val params =
        ConsumeParams
            .newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
    // The this@consumePurchase qualifier resolves to the billing-ktx overload that takes
    // ConsumeParams, not a recursive call into this function.
    val result = this@consumePurchase.consumePurchase(params)

    // A non-OK response is neither logged nor notified, so the state stays as it was.
    if (result.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
        NamiLog.info("Purchase Order ${purchase.orderId} was consumed.")
        NamiPurchaseManager.notify(NamiPurchaseState.PURCHASED)
    }
}
