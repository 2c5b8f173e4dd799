package com.mirivan.billing

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.mirivan.Nami
import com.mirivan.api.ApiErrorHandlingFlow
import com.mirivan.api.ApiErrorResponse
import com.mirivan.api.ApiFlowBuilder
import com.mirivan.api.ApiResponseFlow
import com.mirivan.api.model.Paywall2
import com.mirivan.api.model.SKU
import com.mirivan.api.request.TransactionRequest
import com.mirivan.internal.NamiLog
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.NamiSKUType
import com.mirivan.store.StoreState
import com.mirivan.util.extensions.queryAllPurchases
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.single

/**
 * The app's purchases: the store's product details, validation of purchases with the server,
 * and the purchase state handed to a launched campaign.
 */
object NamiPurchaseManager {

    /** Receives the outcome of a purchase that [buySKU] started. */
    fun interface NamiPurchaseHandler {
        fun onPurchaseComplete(result: NamiPurchaseResponse)
    }

    /** The store's purchase flows, chosen by store as the SDK is configured. */
    internal lateinit var billingStrategy: BillingManager2

    /**
     * Buys a SKU (with its promo offer, if any) in the store; the handler hears how the purchase
     * ended.
     */
    fun buySKU(activity: Activity, skuId: String, promoId: String?, handler: NamiPurchaseHandler) {
        StoreState.purchaseCompleteListener = { result ->
            handler.onPurchaseComplete(when {
                result.isSuccessful -> NamiPurchaseResponse.Purchased(result.purchase)
                result.billingResponseCode == BillingClient.BillingResponseCode.USER_CANCELED -> NamiPurchaseResponse.PurchaseCanceled
                else -> NamiPurchaseResponse.Error(result.message)
            })
        }
        billingStrategy.launchBillingFlow(activity, skuId, promoId)
    }

    /** The SKU of the last purchase the user started. */
    var latestPurchaseAttemptSku: NamiSKU? = null

    private var purchasesChangedHandler: ((List<NamiPurchase>, NamiPurchaseState, String?) -> Unit)? = null

    fun registerPurchasesChangedOnCampaignLaunchHandler(handler: (List<NamiPurchase>, NamiPurchaseState, String?) -> Unit) {
        purchasesChangedHandler = handler
    }

    internal fun notify(state: NamiPurchaseState, error: String? = null, purchases: List<NamiPurchase>? = null) {
        purchasesChangedHandler?.invoke(purchases.orEmpty(), state, error)
    }

    /** Loads the store's details of the paywalls' products, unless Play products are turned off. */
    internal suspend fun fetchAndCacheProductDetailsIfRequired(paywalls: List<Paywall2>, skus: List<SKU>) {
        if (Nami.refs.settings.playProductsDisabled) return
        billingStrategy.fetchSkuDetails(paywalls, skus)
    }

    /** The app's SKU with this reference (or store) id, with the store's details where loaded. */
    internal fun getNamiSKUBySkuRefId(skuRefId: String): NamiSKU {
        val sku = StoreState.skus?.find { it.skuRefId == skuRefId || it.skuId == skuRefId }
            ?: return NamiSKU(skuRefId, skuRefId, NamiSKUType.UNKNOWN)
        return NamiSKU.create(sku, StoreState.pendingPurchases[sku.skuId], null)
    }

    /** The store's purchases this session knows of. */
    fun activePurchases(includeConsumed: Boolean): List<Purchase> = StoreState.activeSkus.toList()

    internal fun onPurchasesAvailable(purchases: List<Purchase>) {
        StoreState.activeSkus.removeAll { it.purchaseToken != "PROXY_TOKEN" }
        StoreState.activeSkus.addAll(purchases)
    }

    /** Validates each of the store's current purchases with the server. */
    internal suspend fun validatePurchases() {
        queryAllPurchases(BillingManager.billingClient).forEach { validatePurchase(it) }
    }

    /** Sends the purchase to the server, which checks it with the store, through the store's strategy. */
    internal suspend fun validatePurchase(purchase: Purchase): BillingBase = billingStrategy.handlePurchase(purchase)

    /** Reports a Play transaction to the server. */
    internal fun logGooglePlayTransaction(namiPurchase: NamiPurchase) = GlobalScope.launch {
        val token = Nami.refs.store.value.getToken() ?: return@launch
        val request = TransactionRequest(namiPurchase.skuId, namiPurchase.transactionIdentifier,
            namiPurchase.purchaseInitiatedTimestamp.toString(), namiPurchase.purchaseToken)
        ApiErrorHandlingFlow(
            ApiFlowBuilder.build(null, ApiResponseFlow(flow {
                emit(Nami.refs.namiService.value.postTransaction(Nami.refs.getAppId(), token, request))
            })),
            Nami.refs.postDeviceUseCase()
        ).single().also { if (it is ApiErrorResponse) NamiLog.debug("Transaction not logged: ${it.errorMessage}") }
    }
}
