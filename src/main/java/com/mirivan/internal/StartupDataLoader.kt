/*
 * Loads startup data in two passes: cached app config, paywalls and skus go into StoreState first,
 * then fresh copies fetched for owner.appId replace them. Between the passes it runs the config
 * refetch on the main dispatcher, syncs the device and starts a session. If any fresh fetch
 * returns null, the cached values stay and purchase work is skipped.
 */
package com.mirivan.internal

import com.android.billingclient.api.Purchase
import com.mirivan.api.model.ComponentPaywall
import com.mirivan.billing.BillingManager
import com.mirivan.billing.NamiPurchaseManager
import com.mirivan.billing.amazon.AmazonDeviceChecker
import com.mirivan.entitlement.NamiEntitlementManager
import com.mirivan.store.FontCacheTask
import com.mirivan.store.StoreState
import com.mirivan.util.extensions.queryAllPurchases
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class StartupDataLoader(private val owner: DeviceSync) {
    suspend fun run() {
        val cachedPaywalls = owner.paywallRepository.loadCachedPaywalls()
        val cachedSkus = owner.skuRepository.loadCachedSkus()
        val cachedAppConfig = owner.configRepository.getCachedAppConfig()
        StoreState.appConfig = cachedAppConfig
        // toList copies each cached collection into a new list; a null cache leaves the StoreState
        // value null.
        StoreState.products = cachedPaywalls?.toList()
        StoreState.skus = cachedSkus?.toList()
        // Product details are fetched only when both caches exist.
        if (cachedPaywalls != null && cachedSkus != null) {
            NamiPurchaseManager.fetchAndCacheProductDetailsIfRequired(cachedPaywalls, cachedSkus)
        }
        withContext(Dispatchers.Main) { ConfigRefetchTask(owner).run() }
        owner.syncDevice()
        // Uses the current activity's simple class name, or "unknown" if the reference or the
        // activity is gone.
        SessionManager.startSession(owner.activityRef?.get()?.javaClass?.simpleName ?: "unknown")
        val freshConfig = owner.configRepository.getAppConfig(owner.appId)
        val freshPaywalls = owner.paywallRepository.getAvailablePaywalls(owner.appId)
        val freshSkus = owner.skuRepository.getSkus(owner.appId)

        // If any of the three is null, each missing one is logged and the load stops, leaving the
        // cached StoreState values set above.
        if (freshConfig == null || freshPaywalls == null || freshSkus == null) {
            if (freshConfig == null) NamiLog.debug("AppConfig failed to load from ConfigRepository")
            if (freshSkus == null) NamiLog.debug("Skus failed to load from SkuRepository")
            if (freshPaywalls == null) NamiLog.debug("Paywalls failed to load from PaywallRepository")
            return
        }

        StoreState.appConfig = freshConfig
        StoreState.products = freshPaywalls.toList()
        // The component paywalls' fonts, before any of them shows (it waits for them).
        FontCacheTask(freshPaywalls.filterIsInstance<ComponentPaywall>().flatMap { it.customFonts?.values.orEmpty() }).run()
        StoreState.skus = freshSkus.toList()
        NamiPurchaseManager.fetchAndCacheProductDetailsIfRequired(freshPaywalls, freshSkus)
        NamiEntitlementManager.active()
        // Amazon devices skip the Google Play purchase query and pass an empty list.
        val purchases = if (AmazonDeviceChecker.isAmazonDevice(owner.context)) {
            emptyList<Purchase>()
        } else {
            queryAllPurchases(BillingManager.billingClient)
        }
        withContext(Dispatchers.Main) {
            PurchaseSyncTask(owner, freshPaywalls, purchases).run()
        }
    }
}
