// Stand-in for Google Play Billing's BillingClient. The library is served, but its work is talking to the Play Store's billing service, which isn't here: this stand-in takes both places, connects at once and answers unpaid (no purchases, unless a test sets a buyer who pays; no store products but those a test puts up for sale and those of the data file that the system property billing.products names).
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class BillingClient private constructor(private val purchasesUpdatedListener: PurchasesUpdatedListener?) {

    object BillingResponseCode {
        const val SERVICE_TIMEOUT = -3
        const val FEATURE_NOT_SUPPORTED = -2
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
        const val NETWORK_ERROR = 12
    }

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    var isReady: Boolean = false
        private set

    fun startConnection(stateListener: BillingClientStateListener) {
        // Like the store's service, the answer comes back later on the main thread.
        Handler(Looper.getMainLooper()).post {
            isReady = true
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK))
        }
    }

    fun endConnection() {
        isReady = false
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        if (!isReady) {
            listener.onQueryPurchasesResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), emptyList())
            return
        }
        // Nothing has been bought from this store but what a test's buyer paid for.
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK),
            ownedPurchases.filter { it.first == params.productType }.map { it.second })
    }

    /** Finds those of the products asked for that are [productsForSale] or in the products data file. */
    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        listener.onProductDetailsResponse(
            result(if (isReady) BillingResponseCode.OK else BillingResponseCode.SERVICE_DISCONNECTED),
            if (!isReady) emptyList() else (productsForSale + productsInDataFile()).filter { details ->
                params.productList.any { it.productId == details.productId && it.productType == details.productType }
            }
        )
    }

    /** Marks an owned purchase acknowledged; a token the user doesn't own is ITEM_NOT_OWNED. */
    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val i = ownedPurchases.indexOfFirst { it.second.purchaseToken == params.purchaseToken }
        if (i >= 0) {
            val (type, purchase) = ownedPurchases[i]
            ownedPurchases[i] = type to Purchase(JSONObject(purchase.originalJson).put("acknowledged", true).toString(), purchase.signature)
        }
        listener.onAcknowledgePurchaseResponse(result(if (i >= 0) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED))
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        val consumed = ownedPurchases.removeAll { it.second.purchaseToken == params.purchaseToken }
        listener.onConsumeResponse(result(if (consumed) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken)
    }

    /**
     * Shows the store's purchase sheet for the product. No payment can be made here: the flow
     * starts, and then the purchase ends unpaid (no purchase), as when the buyer leaves the sheet,
     * unless a test's [buyer] pays. The flows launched are kept in [launchedFlows].
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!isReady) return result(BillingResponseCode.SERVICE_DISCONNECTED)
        launchedFlows.add(params)
        Handler(Looper.getMainLooper()).post {
            val purchase = buyer?.invoke(params)
            if (purchase == null) {
                purchasesUpdatedListener?.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null)
            } else {
                ownedPurchases += params.productDetailsParamsList.first().productDetails.productType to purchase
                purchasesUpdatedListener?.onPurchasesUpdated(result(BillingResponseCode.OK), listOf(purchase))
            }
        }
        return result(BillingResponseCode.OK)
    }

    fun getBillingConfigAsync(params: GetBillingConfigParams, listener: BillingConfigResponseListener) {
        listener.onBillingConfigResponse(result(BillingResponseCode.BILLING_UNAVAILABLE), null)
    }

    class Builder internal constructor(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null

        fun enablePendingPurchases(params: PendingPurchasesParams): Builder = this

        fun setListener(listener: PurchasesUpdatedListener): Builder = apply { this.listener = listener }

        fun build(): BillingClient = BillingClient(listener)
    }

    companion object {
        /** The products the store sells: none, unless a test puts some here. */
        val productsForSale = mutableListOf<ProductDetails>()

        /** The purchase flows launched, the last one last. */
        val launchedFlows = mutableListOf<BillingFlowParams>()

        /** Who pays at the store's sheet: nobody, unless a test sets a buyer, who answers with the purchase made. */
        var buyer: ((BillingFlowParams) -> Purchase?)? = null

        /** The purchases the user owns, with their product type: none but those a test's buyer paid for. */
        val ownedPurchases = mutableListOf<Pair<String, Purchase>>()

        @JvmStatic
        fun newBuilder(context: Context): Builder = Builder(context)

        /**
         * The products of the data file that the system property billing.products names (none
         * unless set), read on each query: a JSON array of {"productId", "type" ("subs" or
         * "inapp"), "name", "price" (as shown), "priceMicros", "currency" and, for a
         * subscription, its base plan's "period" (ISO 8601, such as P1M)}.
         */
        private fun productsInDataFile(): List<ProductDetails> {
            val file = System.getProperty("billing.products")?.let(::File)?.takeIf { it.isFile } ?: return emptyList()
            val products = JSONArray(file.readText())
            return (0 until products.length()).map { i ->
                val p = products.getJSONObject(i)
                val price = p.getString("price")
                val micros = p.getLong("priceMicros")
                val currency = p.getString("currency")
                val subs = p.getString("type") == ProductType.SUBS
                ProductDetails(p.getString("productId"), p.getString("type"), p.optString("name"), p.optString("name"), "",
                    if (subs) null else ProductDetails.OneTimePurchaseOfferDetails(price, micros, currency),
                    if (!subs) null else listOf(ProductDetails.SubscriptionOfferDetails("base", null, "token-$i", emptyList(),
                        ProductDetails.PricingPhases(listOf(ProductDetails.PricingPhase(price, micros, currency, p.getString("period"), 0, 1))))))
            }
        }

        private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()
    }
}

fun interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult)

    fun onBillingServiceDisconnected() {}
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(result: BillingResult, purchases: List<Purchase>)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(result: BillingResult, productDetails: List<ProductDetails>)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(result: BillingResult)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(result: BillingResult, purchaseToken: String)
}

fun interface BillingConfigResponseListener {
    fun onBillingConfigResponse(result: BillingResult, config: BillingConfig?)
}
