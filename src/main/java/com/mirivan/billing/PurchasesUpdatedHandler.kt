package com.mirivan.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.mirivan.Nami
import com.mirivan.entitlement.NamiEntitlementManager
import com.mirivan.internal.NamiLog
import com.mirivan.paywall.NamiPurchaseSource
import com.mirivan.store.StoreState
import com.mirivan.util.extensions.cleanupPurchaseCache
import com.mirivan.util.extensions.handlePurchases
import com.mirivan.util.extensions.toNamiPurchase

internal class PurchasesUpdatedHandler : PurchasesUpdatedListener {

    /**
     * When null, acknowledgement is skipped, but recording, entitlements and notifications still
     * happen.
     */
    var billingClient: BillingClient? = null

    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {

        // With purchase management disabled, nothing is recorded, acknowledged or published.
        if (Nami.purchaseManagementEnabled() == false) {
            return
        }

        NamiLog.debug("onPurchasesUpdated's responseCode = ${result.responseCode}")

        if (result.debugMessage.isNotEmpty()) {
            NamiLog.debug("PostPurchaseListener - onPurchasesUpdated's debugMessage = ${result.debugMessage}")
        }

        result.responseCode.let {
            if (it == BillingClient.BillingResponseCode.OK) {
                if (purchases != null) {
                    NamiLog.debug("PostPurchaseListener - purchases => ${purchases.size}")

                    for (purchase in purchases) {
                        // The billing client doesn't tell where a purchase came from, so without an active
                        // campaign we assume it came from an in-app purchase button within the app itself
                        // (marketplace); otherwise we assume it came from a campaign paywall.

                        var purchaseSource = if (StoreState.currentPaywall != null) NamiPurchaseSource.CAMPAIGN else null

                        if (purchaseSource == null) {
                            purchaseSource = NamiPurchaseSource.MARKETPLACE
                        }

                        val namiPurchase = Nami.refs.sessionRepository.value.recordPurchase(
                            purchase,
                            purchase.toNamiPurchase(purchaseSource, null)
                        )

                        // This runs with the whole list on every pass, not just the current
                        // purchase.
                        cleanupPurchaseCache(purchases)
                        // Stores the current time under each entitlement this purchase activates.
                        NamiEntitlementManager.activateEntitlementByPurchase(namiPurchase).forEach {
                            Nami.refs.store.value.setLong(
                                it,
                                System.currentTimeMillis()
                            )
                        }
                        NamiPurchaseManager.logGooglePlayTransaction(namiPurchase)
                        // Already acknowledged purchases publish success here. Since publishing
                        // clears the listener, only the first result reaches it.
                        if (purchase.isAcknowledged) {
                            NamiPurchaseCompleteResult(true, it,
                                    "Purchase flow was successful, founded already acknowledged purchase. Likely deferred sku change.",
                                    purchase.toNamiPurchase(NamiPurchaseSource.UNKNOWN, null)).publishResult()
                        }
                    }

                    NamiLog.debug("Attempting to acknowledge purchase(s)")

                    billingClient?.let {
                        purchases.handlePurchases(it, false)
                    }
                } else {
                    NamiLog.debug("PostPurchaseListener - no purchases found with OK result")
                    NamiPurchaseCompleteResult(
                        true,
                        it,
                        "Purchase flow was successful but no new purchase(s) available",
                        null
                    ).publishResult()
                }

                // PURCHASED is sent even when purchases is null, and then the list passed is null.
                NamiPurchaseManager.notify(NamiPurchaseState.PURCHASED, null,
                    purchases?.map { it.toNamiPurchase(NamiPurchaseSource.UNKNOWN, null) })
                return
            }

            // If we reach the following lines, we are processing a failed purchase and will need to let the app know
            val debugMessage = BillingManager.errorMessageForCode(it)

            // USER_CANCELED maps to CANCELLED, and any other non-OK code maps to FAILED.
            NamiPurchaseManager.notify(
                if (it == BillingClient.BillingResponseCode.USER_CANCELED) NamiPurchaseState.CANCELLED else NamiPurchaseState.FAILED,
                debugMessage
            )

            NamiPurchaseCompleteResult(
                false,
                it,
                debugMessage,
                null
            ).publishResult()
        }
    }
}
