/*
 * Connects to Google Play Billing and turns store product details into NamiSKU maps and
 * per-paywall SkuMenu lists, recording the outcome in StoreState. connect builds one shared
 * BillingClient. BillingStateCallback then records the connection's response code, forwards it to
 * the caller's callback and starts a purchase sync. The load methods all send product ids through
 * queryProductDetailsForTypes, which waits for a ready client and queries in-app and then
 * subscription products into one shared list. Matched details are merged into NamiSKU values and
 * added to StoreState.pendingPurchases, and menus are stored in StoreState.pendingRequests by
 * paywall id.
 */
package com.mirivan.billing

import android.content.Context
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingConfig
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.GetBillingConfigParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.queryProductDetails
import com.mirivan.Nami
import com.mirivan.R
import com.mirivan.api.model.PaywallSKU
import com.mirivan.api.model.Paywall2
import com.mirivan.api.model.SKU
import com.mirivan.api.model.resolveProductGroups
import com.mirivan.api.model.sku.SkuInfo
import com.mirivan.event.ProductLoadNotifier.publishProductLoad
import com.mirivan.internal.NamiLog
import com.mirivan.paywall.NamiPaywall
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.NamiSKUType
import com.mirivan.paywall.SkuGroupMapper
import com.mirivan.paywall.SkuMenu
import com.mirivan.paywall.model.NamiComponentPaywall
import com.mirivan.store.StoreState
import com.mirivan.util.extensions.handlePurchases
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import com.mirivan.util.extensions.queryAllPurchases
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch

object BillingManager {

    /**
     * Replaced by each connect call. Reading it before the first connect throws, which is why
     * isBillingReady checks isInitialized first; acknowledgeUnacknowledgedPurchases and
     * loadProductGroups need connect to have run.
     */
    internal lateinit var billingClient: BillingClient

    /**
     * Created once and reused across reconnects; connect points its billingClient at each new
     * client so purchase updates go through the current one.
     */
    private val purchaseListener = PurchasesUpdatedHandler()
    /**
     * Shared listener handed to every startConnection; it reports through BillingStateCallback.
     */
    private val billingClientStateListener = GooglePlayConnectionListener(BillingStateCallback)
    /**
     * The caller's callback from the latest connect; errorMessageForCode replaces it with a no-op
     * when it reconnects.
     */
    private var connectionCallback: ((Boolean, Int, Int) -> Unit)? = null
    /**
     * Holds "US" until a successful billing config response emits the store's country code.
     */
    val countryCodeFlow: MutableStateFlow<String> = MutableStateFlow("US")

    /**
     * Holds ITEM_ALREADY_OWNED until BillingStateCallback first records a connection response
     * code. loadProductGroups compares against that value, and emitProducts reports it when a
     * query fails.
     */
    private var billingResponseCode: Int = BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED

    /**
     * Codes whose message gets the contact text appended and is logged as an error in
     * errorMessageForCode.
     */
    private val contactSupportErrorCodes = listOf(
        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
        BillingClient.BillingResponseCode.DEVELOPER_ERROR
    )

    /**
     * Codes logged only at info level in errorMessageForCode.
     */
    private val warningErrorCodes = listOf(
        BillingClient.BillingResponseCode.USER_CANCELED
    )

    /**
     * Passes the cached purchases to handlePurchases unless purchase management is explicitly
     * disabled or the client is not ready.
     */
    fun acknowledgeUnacknowledgedPurchases(cachedPurchases: List<Purchase>) {
        val autoAcknowledge = Nami.purchaseManagementEnabled()

        // Only an explicit false stops here; a null setting falls through and the purchases are
        // still handled.
        autoAcknowledge?.let { autoAck ->
            if (autoAck == false) return
        }

        if (!billingClient.isReady) return

        val unacknowledgedPurchases = cachedPurchases

        if (unacknowledgedPurchases.isNotEmpty()) {
            NamiLog.debug("Looking for unacknowledged purchase(s)")
            // The whole list is passed; which entries still need acknowledging is decided inside
            // handlePurchases.
            unacknowledgedPurchases.handlePurchases(billingClient, true)
        }
    }

    /**
     * Same flow as loadSkuMapAsync but for NamiSKU inputs, whose matches are copied with their
     * ProductDetails attached.
     */
    suspend fun loadSkuDetails(skus: List<NamiSKU>): Map<String, NamiSKU> {
        val productPairs = skus.map { it.type to it.skuId }
        val results: List<ProductDetails>? = queryProductDetailsForTypes(productPairs)
        // Only a non-empty result marks products as loaded and publishes the details.
        results?.let {
            Nami.refs.productsLoaded = true
            Nami.refs.productsLiveData.postValue(it)
        }

        // With no store results, an empty map is returned unless non-store SKUs are allowed, in
        // which case every input SKU is kept without ProductDetails.
        if (results == null && !Nami.refs.allowsNonStoreSkus()) {
            return emptyMap()
        }

        return mapSkuDetailsToNamiSkus(results ?: emptyList(), skus)
    }

    private suspend fun queryProductDetailsForTypes(productPairs: List<Pair<NamiSKUType, String>>): List<ProductDetails>? {
        // Polls every 200 ms with no limit, so a caller suspends until connect has run and the
        // client reports ready.
        if (!isBillingReady()) {
            delay(200)
            return queryProductDetailsForTypes(productPairs)
        }

        // The two filters overlap: a pair of type UNKNOWN is excluded from neither, so (UNKNOWN,
        // "a") is queried both as INAPP and as SUBS.
        val inAppSkus = productPairs.filter { it.first != NamiSKUType.SUBSCRIPTION }
        val inAppParams = inAppSkus.map { it.second }
            .map { QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(BillingClient.ProductType.INAPP).build() }

        val subscriptionSkus = productPairs.filter { it.first != NamiSKUType.ONE_TIME_PURCHASE }
        val subscriptionParams = subscriptionSkus.map { it.second }
            .map { QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(BillingClient.ProductType.SUBS).build() }

        // Each flow emits its whole list once, so each collector makes at most one store query.
        val inAppFlow = flow { emit(inAppParams) }
        val subscriptionFlow = flow { emit(subscriptionParams) }

        val results = mutableListOf<ProductDetails>()

        // The job runs in a scope sharing the caller's context and is awaited at once, so both
        // queries finish before results is read.
        CoroutineScope(coroutineContext).async {
            ProductDetailsQueryJob(inAppFlow, subscriptionFlow, productPairs, results).run()
        }.await()

        // Each batch in emitProducts overwrites productIds using the full pair list, so this pass
        // removes every id found by either batch. Example: pairs (ONE_TIME_PURCHASE, "a") and
        // (SUBSCRIPTION, "b"), both found, leave ["b"] after the in-app batch and ["a"] after the
        // subscription batch; filtering against results ["a","b"] leaves an empty list.
        StoreState.productIds = StoreState.productIds?.filter { productId ->
            results.none { it.productId == productId }
        }

        return if (results.isEmpty()) null else results
    }

    /**
     * Runs the in-app collection and then the subscription collection in sequence, both appending
     * into the same results list.
     */
    private class ProductDetailsQueryJob(
        val inAppFlow: Flow<List<QueryProductDetailsParams.Product>>,
        val subscriptionFlow: Flow<List<QueryProductDetailsParams.Product>>,
        val productPairs: List<Pair<NamiSKUType, String>>,
        val results: MutableList<ProductDetails>
    ) {
        suspend fun run() {
            inAppFlow.collect(InAppProductCollector(productPairs, results))
            subscriptionFlow.collect(SubscriptionProductCollector(productPairs, results))
        }

        companion object {
            /**
             * Queries one batch and appends its details to results; an empty batch makes no call.
             */
            private suspend fun emitProducts(
                products: List<QueryProductDetailsParams.Product>,
                productPairs: List<Pair<NamiSKUType, String>>,
                results: MutableList<ProductDetails>,
            ) {
                if (products.isEmpty()) return

                val params = QueryProductDetailsParams.newBuilder().setProductList(products).build()
                val productDetailsResult = billingClient.queryProductDetails(params)
                when (productDetailsResult.billingResult.responseCode) {
                    BillingClient.BillingResponseCode.OK -> {
                        // Compares against every requested id, not just this batch's. If
                        // productDetailsList is null the comparison yields null rather than false,
                        // so no id is marked missing.
                        val productsNotFound = productPairs.map { it.second }.filter { skuID ->
                            productDetailsResult.productDetailsList?.map { it.productId }?.contains(skuID) == false
                        }

                        StoreState.productIds = productsNotFound
                        results += productDetailsResult.productDetailsList ?: emptyList()
                    }
                    BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> {
                        // On ITEM_UNAVAILABLE, productIds is set to the ids that did come back, or
                        // to null, and nothing is added to results.
                        val productsMissingFromConfig = productDetailsResult.productDetailsList?.map { it.productId }
                        StoreState.productIds = productsMissingFromConfig
                    }
                    else -> {
                        // Any other response reports a failed load using the code last recorded
                        // from the connection callback, not this query's code.
                        publishProductLoad(true, billingResponseCode, false)
                    }
                }
            }

            /**
             * Both collectors forward their single emission to emitProducts.
             */
            private class InAppProductCollector(
                private val productPairs: List<Pair<NamiSKUType, String>>,
                private val results: MutableList<ProductDetails>,
            ) : FlowCollector<List<QueryProductDetailsParams.Product>> {
                override suspend fun emit(products: List<QueryProductDetailsParams.Product>) {
                    emitProducts(products, productPairs, results)
                }
            }

            private class SubscriptionProductCollector(
                private val productPairs: List<Pair<NamiSKUType, String>>,
                private val results: MutableList<ProductDetails>,
            ) : FlowCollector<List<QueryProductDetailsParams.Product>> {
                override suspend fun emit(products: List<QueryProductDetailsParams.Product>) {
                    emitProducts(products, productPairs, results)
                }
            }
        }
    }

    /**
     * Builds NamiSKUs from SkuInfo inputs in input order; inputs with no matching details are kept
     * with null details.
     */
    private fun buildNamiSkuMap(
        results: List<ProductDetails>,
        namiSkus: List<SkuInfo>,
    ): LinkedHashMap<String, NamiSKU> {
        // Map returned object to SKU Id
        val skuMap = LinkedHashMap<String, NamiSKU>()

        val pendingPurchases = namiSkus.mapNotNull { namiSku ->
            val productDetails = results.firstOrNull { it.productId == namiSku.skuId }
            // The match is found by skuId, so the key equals namiSku.skuId either way; a repeated
            // id overwrites the earlier NamiSKU but keeps its first position in the LinkedHashMap.
            val skuDetailsId = productDetails?.productId ?: namiSku.skuId
            // An input that is neither SKU nor PaywallSKU gets no map entry, though its matched
            // details still go into pending purchases.
            when (namiSku) {
                is SKU -> {
                    val namiSKU = NamiSKU.create(namiSku, productDetails, null)
                    skuMap[skuDetailsId] = namiSKU
                }
                is PaywallSKU -> {
                    val namiSKU = NamiSKU.create(namiSku, productDetails, null)
                    skuMap[skuDetailsId] = namiSKU
                }
            }
            // Only matched inputs yield a pair, so pendingPurchases receives only ids the store
            // returned.
            productDetails?.let {
                skuDetailsId to it
            }
        }.toMap()

        StoreState.pendingPurchases.putAll(pendingPurchases)
        return skuMap
    }

    fun mapSkuDetailsToNamiSkus(
        results: List<ProductDetails>,
        skuDetails: List<NamiSKU>,
    ): LinkedHashMap<String, NamiSKU> {
        // Map returned object to SKU Id
        val skuMap = LinkedHashMap<String, NamiSKU>()

        // Unmatched SKUs are kept unchanged under their skuId. Matched ones are replaced by a copy
        // carrying the ProductDetails, stored under productId, which equals skuId.
        val pendingPurchases = skuDetails.mapNotNull { namiSKU ->
            val productDetails = results.firstOrNull { it.productId == namiSKU.skuId }
            if (productDetails == null) {
                skuMap[namiSKU.skuId] = namiSKU
            }
            productDetails?.let {
                val updatedSKU = namiSKU.copy(productDetails = it)
                skuMap[it.productId] = updatedSKU
                it.productId to it
            }
        }.toMap()

        StoreState.pendingPurchases.putAll(pendingPurchases)
        return skuMap
    }

    /**
     * Calling it again ends the previous connection and swaps in a new client and callback.
     */
    fun connect(context: Context, connectionCallback: (Boolean, Int, Int) -> Unit) {
        if (BillingManager::billingClient.isInitialized) {
            billingClient.endConnection()
            // Clearing here lets the check below install the new callback on every call.
            this.connectionCallback = null
        }

        val newBillingClient = BillingClient.newBuilder(context)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
            )
            .setListener(purchaseListener).build()

        // Set to our handler
        purchaseListener.billingClient = newBillingClient

        billingClient = newBillingClient

        if (this.connectionCallback == null) {
            this.connectionCallback = connectionCallback
        }

        // The result arrives later through billingClientStateListener, which drives
        // BillingStateCallback.
        newBillingClient.startConnection(billingClientStateListener)
    }

    /**
     * Skipped without notice when the client is not ready; the answer goes to
     * onBillingConfigResponse.
     */
    private fun requestBillingConfig() {
        if (!isBillingReady()) {
            return
        }
        billingClient.getBillingConfigAsync(
            GetBillingConfigParams.newBuilder().build()
        ) { result: BillingResult, billingConfig: BillingConfig? ->
            onBillingConfigResponse(result, billingConfig)
        }
    }

    /**
     * Returns a map keyed by skuId in input order, with the same empty and non-store handling as
     * loadSkuDetails.
     */
    suspend fun loadSkuMapAsync(
        namiSkus: List<SkuInfo>
    ): Map<String, NamiSKU> {
        // Translate the SKUs given by Nami into SKUs for Google Play
        val productPairs = namiSkus.map { it.skuType to it.skuId }
        val results: List<ProductDetails>? = queryProductDetailsForTypes(productPairs)
        results?.let {
            Nami.refs.productsLoaded = true
            Nami.refs.productsLiveData.postValue(it)
        }

        if (results == null && !Nami.refs.allowsNonStoreSkus()) {
            return emptyMap()
        }

        return buildNamiSkuMap(results ?: emptyList(), namiSkus)
    }

    // Loads the product groups of each paywall, then the SKU map for the given SKUs
    suspend fun loadProductGroups(
        list: List<Paywall2>,
        skuList: List<SKU>,
    ): Map<String, NamiSKU> {
        if (!billingClient.isReady) {
            // The failure is published only when non-store SKUs are allowed and the stored code is
            // still ITEM_ALREADY_OWNED, either the initial value or one the connection reported.
            if (Nami.refs.allowsNonStoreSkus() && billingResponseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                publishProductLoad(true, billingResponseCode, false)
                NamiLog.debug("Not all play store products are loaded. Reporting product failed to load.")
            } else {
                // Billing Client is not ready
                Log.e("NAMI", "Google Play Billing Connection is not available. A re-connection is required")
            }

            if (Nami.refs.allowsNonStoreSkus()) {
                // loadSkuMapAsync waits inside queryProductDetailsForTypes until the client is
                // ready, so this fallback suspends until a connection succeeds.
                return loadSkuMapAsync(skuList)
            } else {
                return emptyMap()
            }
        }

        // The country code request is not awaited; its result reaches countryCodeFlow separately
        // from the loads below.
        requestBillingConfig()

        // Load the products for a page
        list.forEach {
            // Paywalls are loaded one by one; the returned menus are discarded here because each
            // call stores them in StoreState.pendingRequests.
            loadPaywallProductGroups(it, skuList)
        }

        return loadSkuMapAsync(skuList)
    }

    // Loads a pages product groups via ProductGroup detail object passed back with page details
    suspend fun loadPaywallProductGroups(
        paywall: Paywall2,
        skuList: List<SKU>,
    ): List<SkuMenu> {

        // Placeholder menus keyed by skuRefId and without store details are stored first, so a
        // pending request exists for this paywall before any store query finishes.
        val skuMenuMap = paywall.resolveProductGroups()
            .map { productGroup ->
                SkuMenu(
                    groupId = productGroup.id,
                    groupRefId = productGroup.ref,
                    skuMap = productGroup.products?.associate { sku -> sku.skuRefId to NamiSKU.create(sku, null, null) }
                )
            }

        StoreState.pendingRequests[paywall.id] = skuMenuMap

        // Product groups are resolved a second time here, and this pass replaces the placeholders.
        val skuMenu = paywall.resolveProductGroups().map { productGroup ->
            val skuMap: LinkedHashMap<String, NamiSKU> = LinkedHashMap()
            val namiSkus = productGroup.products?.map { paywallSKU ->
                val nsku = skuList.find { it.skuRefId == paywallSKU.skuRefId }
                // A skuRefId absent from skuList gets UNKNOWN, which queryProductDetailsForTypes
                // sends as both INAPP and SUBS.
                paywallSKU.type = nsku?.type ?: NamiSKUType.UNKNOWN
                paywallSKU
            } ?: emptyList()
            // One store query round per group, run in sequence; these maps are keyed by skuId, not
            // by skuRefId as in the placeholders.
            skuMap.putAll(loadSkuMapAsync(namiSkus))
            SkuMenu(
                groupId = productGroup.id,
                groupRefId = productGroup.ref,
                skuMap = skuMap
            )
        }

        StoreState.pendingRequests[paywall.id] = skuMenu

        return skuMenu
    }

    suspend fun loadPaywallGroups(
        component: NamiComponentPaywall,
    ): List<SkuMenu> {
        // Other paywall kinds get a single ungrouped menu or none at all
        val paywall: Any = component
        val skuMap = when (paywall) {
            is NamiComponentPaywall -> paywall.namiSkuGroups.map {
                val skuMap = loadSkuDetails(SkuGroupMapper.toSkus(it))
                SkuMenu(
                    groupId = it.groupId,
                    groupRefId = it.groupRefId,
                    skuMap = skuMap
                )
            }
            is NamiPaywall -> listOf(
                SkuMenu(
                    groupId = null,
                    groupRefId = null,
                    skuMap = loadSkuDetails(paywall.namiSkus)
                )
            )
            else -> emptyList()
        }

        // Stored under the component's id, overwriting any earlier menus for it.
        StoreState.pendingRequests[component.id] = skuMap

        return skuMap
    }

    /**
     * Runs on every connection state report from the shared listener.
     */
    private object BillingStateCallback : (Boolean, Int, Int) -> Unit {
        override fun invoke(isConnected: Boolean, billingResponseCode: Int, cachedPurchaseItem: Int) {
            BillingManager.billingResponseCode = billingResponseCode
            connectionCallback?.invoke(isConnected, billingResponseCode, cachedPurchaseItem)
            // A sync starts on GlobalScope each time, so it is not tied to or cancelled with any
            // caller.
            GlobalScope.launch {
                PurchaseSyncTask.sync()
            }
        }
    }

    /**
     * Picks the localized message for a billing response code, logs it at a severity chosen by the
     * two code lists, and returns it.
     */
    fun errorMessageForCode(code: Int): String {
        val context = Nami.refs.context

        val stringId = when (code) {
            BillingClient.BillingResponseCode.ERROR,
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> R.string.nami_error_occurred
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> R.string.nami_error_feature_not_supported
            BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> {
                // Reconnecting here also replaces the caller's connection callback with this
                // no-op.
                connect(Nami.refs.context) { _, _, _ -> }
                R.string.nami_error_service_unavailable
            }
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                connect(Nami.refs.context) { _, _, _ -> }
                R.string.nami_error_service_unavailable
            }
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> {
                connect(Nami.refs.context) { _, _, _ -> }
                R.string.nami_error_service_unavailable
            }
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> R.string.nami_error_billing_unavailable
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> R.string.nami_error_item_unavailable
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> R.string.nami_error_developer_error
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> R.string.nami_error_already_purchased
            BillingClient.BillingResponseCode.USER_CANCELED -> R.string.nami_error_user_canceled
            // Nami's own code for an entitlement that could not be activated
            -999 -> R.string.nami_error_entitlement_not_activated
            else -> R.string.nami_error_unknown
        }

        // Uses Nami.refs.context, so Nami must be set up before calling.
        var message = context.getString(stringId)

        when {
            contactSupportErrorCodes.contains(code) -> {
                // Example: BILLING_UNAVAILABLE yields the billing-unavailable text, a comma, then
                // the contact text.
                message += ", ${context.getString(R.string.nami_error_contact_nami)}"
                Log.e("NAMI", message)
            }
            warningErrorCodes.contains(code) -> {
                NamiLog.info(message)
            }
            else -> NamiLog.debug(message)
        }

        return message
    }

    /** Fetches the user's purchases from the store, for the purchase state the paywall shows. */
    fun fetchAndCachePreviousPurchases() {
        if (!isBillingReady()) return
        // Runs on GlobalScope so the query continues after the caller returns; results go to
        // NamiPurchaseManager.
        GlobalScope.launch { NamiPurchaseManager.onPurchasesAvailable(queryAllPurchases(billingClient)) }
    }

    internal fun isBillingReady(): Boolean {
        // Checked in this order so it returns false instead of throwing before the first connect.
        return this::billingClient.isInitialized && billingClient.isReady
    }

    fun onBillingConfigResponse(result: BillingResult, billingConfig: BillingConfig?) {
        // A failure, a null config or a null country code leaves countryCodeFlow at its previous
        // value.
        if (result.responseCode == BillingClient.BillingResponseCode.OK && billingConfig != null) {
            billingConfig.countryCode?.let {
                // tryEmit on a MutableStateFlow never suspends and always succeeds; an unchanged
                // code does not notify collectors.
                countryCodeFlow.tryEmit(it)
            }
        }
    }

}
