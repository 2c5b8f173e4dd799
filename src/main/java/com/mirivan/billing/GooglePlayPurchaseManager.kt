/*
 * Bridges Google Play Billing purchases to the backend and the local store state. handlePurchase
 * validates one Purchase against its configured SKU and, on success, refreshes entitlements and
 * journey state. restorePurchases passes the active purchases one at a time through
 * validatePurchaseAt. That method collects failures in a shared list, and at the last index it
 * either revalidates entitlements or reports only the surviving purchases. launchBillingFlow
 * builds BillingFlowParams, choosing an offer token and, for a subscription that shares an
 * entitlement with a current purchase, a replacement mode; getPurchases and acknowledgePurchase
 * merge session, pending and cached purchases into NamiPurchase records.
 */
package com.mirivan.billing

import android.app.Activity
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.mirivan.Nami
import com.mirivan.api.ApiErrorHandlingFlow
import com.mirivan.api.ApiErrorResponse
import com.mirivan.api.ApiFlowBuilder
import com.mirivan.api.ApiResponseFlow
import com.mirivan.api.ApiSuccessResponse
import com.mirivan.api.model.Paywall2
import com.mirivan.api.model.SKU
import com.mirivan.api.model.skuEntitlements
import com.mirivan.api.request.PurchaseValidationRequest
import com.mirivan.customer.NamiCustomerManager
import com.mirivan.entitlement.NamiEntitlement
import com.mirivan.entitlement.NamiEntitlementManager
import com.mirivan.internal.NamiLog
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.NamiSKUType
import com.mirivan.store.StoreState
import com.mirivan.util.extensions.getBasePricingPhase
import java.util.Date
import java.util.LinkedHashSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.launch

/**
 * Keeps no state of its own; every read and write goes through NamiPurchaseManager,
 * NamiEntitlementManager, StoreState and the shared refs.
 */
internal class GooglePlayPurchaseManager : BillingManager2 {

    /**
     * Returns ValidatePurchaseFailure for anonymous mode, an unmapped SKU, a missing store token
     * or any non-success API response, and returns ValidateGooglePurchaseSuccess only after the
     * backend accepts the purchase token.
     */
    override suspend fun handlePurchase(purchase: Purchase): BillingBase {

        // Only the first product ID is used, so a multi-product purchase is validated as that
        // single SKU.
        val purchaseSku = purchase.products[0]

        val namiSKU = NamiPurchaseManager.getNamiSKUBySkuRefId(purchaseSku)

        // A null id becomes empty, which sends control to the else branch below, where the SKU is
        // treated as not configured.
        val skuId = namiSKU.id ?: ""

        // Checked after the SKU lookup but before any request is built, so anonymous customers
        // never reach the network.
        if (NamiCustomerManager.inAnonymousMode()) {
            NamiLog.debug("Skipping purchase validation - anonymous mode")
            val error = ApiErrorResponse<String>("Skipping purchase validation since in anonymous mode")
            return ValidatePurchaseFailure(error)
        }

        if (skuId.isNotEmpty()) {
            val validatePurchaseRequest = PurchaseValidationRequest(
                Nami.refs.platformName(),
                purchase.purchaseToken,
                skuId
            )

            val refs = Nami.refs
            // The store token serves as the device id in the request; without it validation fails
            // without making a call.
            val deviceId = refs.store.value.getToken()

            if (deviceId == null) {
                val error =
                    ApiErrorResponse<String>("Device Id is empty")
                return ValidatePurchaseFailure(error)
            }

            val postDeviceUseCase = refs.domainUseCases.value
            // The request is wrapped in a single-emission flow and ApiErrorHandlingFlow hands
            // errors to the domain use cases; single() suspends until that one response arrives
            // and throws if the flow emits none or more than one.
            val response = ApiErrorHandlingFlow(
                ApiFlowBuilder.build(
                    null,
                    ApiResponseFlow(flow {
                        emit(
                            refs.namiService.value.validatePurchase(
                                refs.appPlatformId,
                                deviceId,
                                validatePurchaseRequest
                            )
                        )
                    })
                ),
                postDeviceUseCase
            ).single()

            when (response) {
                is ApiSuccessResponse -> {
                    // On success the active entitlements and the customer journey state are
                    // requested again before the result is returned.
                    refs.subscriptionRepository.value.fetchActiveEntitlements(refs.appPlatformId)
                    refs.paywallRepository.value.refreshCustomerJourneyState(refs.appPlatformId)
                    @Suppress("UNCHECKED_CAST")
                    return ValidateGooglePurchaseSuccess(namiSKU.type, purchase, response as ApiSuccessResponse<String>)
                }
                is ApiErrorResponse -> @Suppress("UNCHECKED_CAST") return ValidatePurchaseFailure(response as ApiErrorResponse<String>)
                else -> return ValidatePurchaseFailure(ApiErrorResponse<String>())
            }
        } else {
            // Null counts as enabled, so the warning is skipped only when purchase management is
            // explicitly false.
            if (Nami.purchaseManagementEnabled() != false) {
                NamiLog.warn("Found a previous purchase for sku $purchaseSku which is not configured in the Nami Control Center for this appPlatformId.")
            }

            val error = ApiErrorResponse<String>("Sku Id is empty")
            return ValidatePurchaseFailure(error)
        }
    }

    /**
     * Handles one purchase of a restore. invalidPurchases and allPurchases are shared across all
     * calls of that restore, and only the call whose index equals allPurchases.lastIndex finishes
     * the restore. Example: with three purchases where index 1 fails, the call at index 2 removes
     * p1 and passes [p0, p2] to onPurchasesAvailable.
     */
    suspend fun validatePurchaseAt(
        purchase: Purchase,
        index: Int,
        invalidPurchases: MutableList<Purchase>,
        allPurchases: MutableList<Purchase>
    ) {
        val enabled = Nami.purchaseManagementEnabled()
        // A null setting is treated as enabled; an explicit false skips validation, and then
        // nothing is finished.
        if (enabled == null || enabled) {
            // In anonymous mode no purchase is validated, so neither
            // NamiEntitlementManager.validate nor onPurchasesAvailable is called for this restore.
            if (NamiCustomerManager.inAnonymousMode()) {
                NamiLog.debug("Skipping purchase validation - anonymous mode")
            } else {
                val result = handlePurchase(purchase)
                // A result of any other type ends this call without recording the purchase or
                // finishing the restore.
                if (result is ValidatePurchaseFailure) {
                    NamiLog.debug(purchase.products[0] + " purchase is invalid")
                    invalidPurchases.add(purchase)
                    // The failed purchase was just added to invalidPurchases, so at the last index
                    // this branch reaches the removal path.
                    if (index == allPurchases.lastIndex) {
                        if (invalidPurchases.isEmpty()) {
                            NamiEntitlementManager.validate()
                        } else {
                            for (item in invalidPurchases) {
                                allPurchases.remove(item)
                            }
                            NamiPurchaseManager.onPurchasesAvailable(allPurchases)
                        }
                    }
                } else if (result is ValidateGooglePurchaseSuccess) {
                    NamiLog.info(purchase.products[0] + " purchase is valid")
                    // lastIndex reflects the current size of allPurchases, which changes only
                    // during this final step.
                    if (index == allPurchases.lastIndex) {
                        if (invalidPurchases.isEmpty()) {
                            NamiEntitlementManager.validate()
                        } else {
                            for (item in invalidPurchases) {
                                allPurchases.remove(item)
                            }
                            NamiPurchaseManager.onPurchasesAvailable(allPurchases)
                        }
                    }
                }
            }
        }
    }

    override suspend fun restorePurchases() {
        // The result is copied into a mutable list because validatePurchaseAt removes invalid
        // entries from it at the end.
        val allPurchases = NamiPurchaseManager.activePurchases(true).toMutableList()
        val invalidPurchases = mutableListOf<Purchase>()

        // With no active purchases, neither entitlement validation nor onPurchasesAvailable runs.
        if (allPurchases.isEmpty()) return

        // The count is taken up front since the last validation may remove invalid purchases from the list
        val count = allPurchases.size
        for (index in 0 until count) {
            // The calls run one after another, each suspending until its backend response arrives,
            // so invalidPurchases is complete when the last index is handled.
            validatePurchaseAt(allPurchases[index], index, invalidPurchases, allPurchases)
        }
    }

    /**
     * Finds each available entitlement that lists namiPurchase.skuId among its relatedSKUs. For
     * each one, it rewrites the set in StoreState.paywallCache under that entitlement's
     * referenceId so that the new purchase replaces the entitlement's active purchases for the
     * same SKU.
     */
    override fun acknowledgePurchase(namiPurchase: NamiPurchase) {
        val entitlements = ArrayList<NamiEntitlement>()
        for (entitlement in NamiEntitlementManager.available()) {
            if (entitlement.relatedSKUs.isEmpty())
                continue
            for (sku in entitlement.relatedSKUs) {
                if (sku == namiPurchase.skuId) {
                    entitlements.add(entitlement)
                    // break adds each entitlement at most once, even if its relatedSKUs repeat the
                    // SKU.
                    break
                }
            }
        }

        entitlements.forEach { entitlement ->
            val conflicts = ArrayList<NamiPurchase>()
            // Conflicts are the entitlement's active purchases with the same skuId; removeAll
            // below drops cached entries equal to them.
            for (pur in entitlement.activePurchases) {
                if (pur.skuId == namiPurchase.skuId)
                    conflicts.add(pur)
            }

            // A missing cache entry starts a new LinkedHashSet, which keeps insertion order and
            // drops duplicates by equality.
            val purchases = StoreState.paywallCache[entitlement.referenceId]?: LinkedHashSet<NamiPurchase>()
            purchases.removeAll(conflicts)
            // The store session is cleared between the removal and the insertion, once for each
            // matching entitlement.
            startConnection()
            purchases.add(namiPurchase)
            StoreState.paywallCache[entitlement.referenceId] = purchases
        }
    }

    /**
     * Session purchases come first, in their stored order, followed by at most one record built
     * from the store's pending purchase.
     */
    override fun getPurchases()  : ArrayList<NamiPurchase>{
        val purchaseList = ArrayList<NamiPurchase>()
        val purchases = ArrayList<NamiPurchase>()

        val sessionPurchases = Nami.refs.sessionRepository.value.loadPurchases()


        purchaseList.addAll(sessionPurchases.toList())
        purchaseList.forEach { it ->
            var purchase = it
            // A purchase without a namiSku is rebuilt from the SKU found by skuId. If that SKU has
            // no productDetails, details cached in StoreState.pendingPurchases under its skuId are
            // attached, and the description is taken from them when present.
            if (purchase.namiSku == null) {
                var sku = NamiPurchaseManager.getNamiSKUBySkuRefId(purchase.skuId)
                if (sku.productDetails == null) {
                    val productDetails = StoreState.pendingPurchases[sku.skuId]
                    sku = sku.copy(productDetails = productDetails)
                }
                // Arguments are positional, so their order must match the NamiPurchase
                // constructor; the timestamp, expiry, source, transaction id and token carry over
                // from the session record.
                purchase = NamiPurchase(
                    purchase.purchaseInitiatedTimestamp,
                    purchase.expires,
                    purchase.purchaseSource,
                    sku.skuId,
                    sku.id,
                    purchase.transactionIdentifier,
                    purchase.purchaseToken,
                    sku.productDetails?.description,
                    sku
                )
            }
            purchases.add(purchase)
        }

        val pending = Nami.refs.store.value.getPendingPurchase()
        if (pending != null) {
            // toPurchase may yield null, in which case no pending record is added.
            val play = pending.toPurchase()

            play?.let {
                // The first product of the pending purchase selects the SKU, and its expiry
                // becomes a Date from pending.expires read as epoch milliseconds.
                val sku = NamiPurchaseManager.getNamiSKUBySkuRefId(it.products[0])
                val purchase = NamiPurchase(
                    it.purchaseTime,
                    Date(pending.expires),
                    pending.source,
                    sku.skuId,
                    sku.id,
                    it.orderId,
                    it.purchaseToken,
                    sku.productDetails?.description,
                    sku
                )
                purchases.add(purchase)
            }
        }

        return purchases;
    }

    /**
     * Does not connect a BillingClient; it only clears the store session, and endConnection below
     * does nothing.
     */
    override fun startConnection() {
        Nami.refs.store.value.clearSession()
    }

    override fun endConnection() {}

    /**
     * Builds BillingFlowParams for skuRefId and launches them on BillingManager.billingClient. If
     * the target SKU has no productDetails, no flow starts; the purchase-complete listener then
     * receives ITEM_UNAVAILABLE once and is cleared.
     */
    override fun launchBillingFlow(act: Activity, skuRefId: String, offerId: String?) {

        NamiLog.info("Initiating purchase with $skuRefId")

        val targetSku = NamiPurchaseManager.getNamiSKUBySkuRefId(skuRefId)

        val activePurchases = NamiPurchaseManager.activePurchases(true)

        // Holds the active purchase to replace together with its replacement-mode constant; it
        // stays null unless a current purchase shares an entitlement with the target.
        var replacementMode: Pair<Purchase, Int>? = null
        val skus = StoreState.skus
        // Without the cached SKU list no replacement is considered, and the purchase launches as a
        // new one.
        if (skus != null) {
            val newEntitlements = skuEntitlements(skuRefId, skus)
            for (activePurchase in activePurchases) {
                val purchaseSkuId = activePurchase.products[0]
                NamiLog.debug("currentPurchase purchaseSku:${purchaseSkuId} ")

                val currentEntitlements = skuEntitlements(purchaseSkuId, skus)

                // Any shared entitlement marks this active purchase for replacement, and the break
                // below makes the first match win.
                val hasMatch = currentEntitlements.intersect(newEntitlements).isNotEmpty()
                if (hasMatch) {
                    // An upgrade during a free trial replaces the plan without proration
                    val paywallRepository =
                        Nami.refs.paywallRepository.value
                    // This reads the base pricing phase of the SKU being bought (skuRefId), while
                    // onHandProductsPrice reads the phase of the SKU already owned.
                    val activeProductsPrice = StoreState.pendingPurchases[skuRefId]?.getBasePricingPhase()
                    val onHandProductsPrice = StoreState.pendingPurchases[activePurchase.products[0]]?.getBasePricingPhase()

                    // If either price is not cached, this active purchase is skipped and the
                    // remaining ones are still checked.
                    if (activeProductsPrice == null || onHandProductsPrice == null) {
                        continue
                    }

                    // Worked case: a target of 9990000 micros against an owned 4990000 counts as
                    // an upgrade, giving WITHOUT_PRORATION during a trial and
                    // CHARGE_PRORATED_PRICE otherwise. Equal or lower prices, such as 4990000
                    // against 4990000, take DEFERRED.
                    val immediateMode = if (activeProductsPrice.priceAmountMicros > onHandProductsPrice.priceAmountMicros) {
                        val customerJourneyState = paywallRepository.getCachedCustomerJourneyState()
                        if (customerJourneyState?.inTrialPeriod == true) {
                            BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITHOUT_PRORATION
                        } else {
                            BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.CHARGE_PRORATED_PRICE
                        }
                    } else {
                        BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.DEFERRED
                    }

                    replacementMode = Pair(activePurchase, immediateMode)
                    break
                }
            }
        }
        // Replacement applies only to subscription targets; for other SKU types any match found
        // above is discarded.
        if (targetSku.type != NamiSKUType.SUBSCRIPTION) {
            replacementMode = null
        }

        // Found a Google Play Managed SKU thats matches the requested SKU ID
        val billingFlowParams = targetSku.productDetails?.let { productDetails ->
            val builder = if (productDetails.productType == BillingClient.ProductType.SUBS) {
                // Prefers the offer whose offerId equals offerId (a null offerId matches an offer
                // with a null id). Otherwise it falls back to the first offer, and no token is set
                // only when there are no offers.
                val offerToken = productDetails.subscriptionOfferDetails?.firstOrNull {
                    it?.offerId == offerId
                }?.offerToken
                NamiLog.debug("offerToken $offerToken")
                val token = offerToken
                    ?: productDetails.subscriptionOfferDetails?.firstOrNull()?.offerToken
                if (token != null) {
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .setOfferToken(token)
                } else {
                    BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails)
                }
            } else {
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails)
            }

            val productDetailsParamsList = listOf(builder.build())

            val billingParamsBuilder = BillingFlowParams.newBuilder()

            if (NamiCustomerManager.isLoggedIn()) {
               val id = NamiCustomerManager.loggedInId()

                if (id != "") {
                    NamiLog.debug("Passing $id to Google Play Billing via setObfuscatedAccountId & setObfuscatedProfileId")
                    billingParamsBuilder.setObfuscatedAccountId(id)
                    billingParamsBuilder.setObfuscatedProfileId(id)
                }
            }

            replacementMode?.let { (replacingPurchase, prorationMode) ->
                if (replacingPurchase.products.first() != skuRefId) {
                    NamiLog.debug("Initiating sku replacement scenario (upgrade/downgrade)")
                    NamiLog.debug("Current sku - ${replacingPurchase.products.first()}")
                    NamiLog.debug("New sku - $skuRefId")
                    // The log label is chosen from the raw int, and any value without its own case
                    // is logged as UNKNOWN.
                    NamiLog.debug(
                        "Proration mode- " + when (prorationMode) {
                            0 -> "UNKNOWN_SUBSCRIPTION_UPGRADE_DOWNGRADE_POLICY"
                            1 -> "IMMEDIATE_WITH_TIME_PRORATION"
                            2 -> "IMMEDIATE_AND_CHARGE_PRORATED_PRICE"
                            3 -> "IMMEDIATE_WITHOUT_PRORATION"
                            5 -> "IMMEDIATE_AND_CHARGE_FULL_PRICE"
                            6 -> "DEFERRED"
                            else -> "UNKNOWN"
                        }
                    )
                    val updateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                        .setOldPurchaseToken(replacingPurchase.purchaseToken)
                        .setSubscriptionReplacementMode(prorationMode)
                        .build()
                    billingParamsBuilder.setSubscriptionUpdateParams(updateParams)
                }
            }

            billingParamsBuilder.setProductDetailsParamsList(productDetailsParamsList)
                .build()
        }

        // responseCode is null only when the target SKU has no productDetails; the BillingResult
        // from launchBillingFlow is used only for this null test.
        val responseCode = billingFlowParams?.let {
            BillingManager.billingClient.launchBillingFlow(act, it)
        }

        if (responseCode == null) {
            val errorMessage = "There is no Google Play Managed SKU that matches: $skuRefId"
            Log.e("NAMI", errorMessage)
            StoreState.purchaseCompleteListener?.invoke(
                NamiPurchaseCompleteResult(
                    false,
                    BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,
                    BillingManager.errorMessageForCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE),
                    null
                )
            )
            // Clearing the listener after invoking it stops the same failure from being delivered
            // twice.
            StoreState.purchaseCompleteListener = null
        }
    }

    override fun consumePurchase(skuRefId: String) {
        val enabled = Nami.purchaseManagementEnabled()
        // Only an explicit false blocks consumption; null proceeds, as it does elsewhere in this
        // class.
        if (enabled == false) {
            NamiLog.info("[NamiPurchaseManager.consumePurchase] Your plan does not have purchase management features.")
            return
        }

        // Consumption runs in a new IO-dispatcher scope, so this method returns before
        // consumeMatchingPurchases finishes, and its errors are not returned to the caller.
        CoroutineScope(Dispatchers.IO).launch {
            consumeMatchingPurchases(skuRefId)
        }
    }

    override suspend fun fetchSkuDetails(
        paywalls: List<Paywall2>,
        skuList: List<SKU>
    ): Map<String, NamiSKU> {
        // Delegates to BillingManager.loadProductGroups and returns its map of string keys to
        // NamiSKU unchanged.
        return BillingManager.loadProductGroups(paywalls, skuList)
    }
}
