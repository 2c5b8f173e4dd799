/*
 * Supplies the app's SKU list, cache first and network second. getSkus tries loadCachedSkus, which
 * reads the in-memory SKUs and then the purchased SKUs, and calls fetchSkus only on a miss.
 * fetchSkus requests product pages from the API, follows the next-page link and saves the result
 * to prefsDao. When the app config has the third-party-transactions capability, it skips the
 * network and returns the SKUs given to the constructor.
 */
package com.mirivan.store.repository

import com.mirivan.api.ApiErrorHandlingFlow
import com.mirivan.api.ApiFlowBuilder
import com.mirivan.api.ApiResponseFlow
import com.mirivan.api.ApiSuccessResponse
import com.mirivan.api.NamiApi
import com.mirivan.api.fetchAllPages
import com.mirivan.api.model.Capability
import com.mirivan.api.model.SKU
import com.mirivan.api.model.configHasCapability
import com.mirivan.api.parseListResponse
import com.mirivan.domain.usecases.PostDeviceUseCase
import com.mirivan.internal.NamiLog
import com.mirivan.store.StoreApi
import com.mirivan.store.StoreState
import com.mirivan.util.extensions.rethrowUnlessJsonError
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.single

internal class SkuRepository(
    val prefsDao: StoreApi,
    val namiService: NamiApi,
    val postDeviceUseCase: PostDeviceUseCase,
    val skus: List<SKU>? = null,
) {

    /**
     * Return the list of SKUs. In order, this function will:
     * (1) check if the skus are in preferences cache, and if so return them
     * (2) fetch the skus from Nami, returning null if that fails
     */
    suspend fun getSkus(appId: String): List<SKU>? {
        // Any Exception from the cache read or the fetch yields null, the same result as a failed
        // fetch.
        try {
            val cachedSKUs = loadCachedSkus()

            if (cachedSKUs != null) {
                return cachedSKUs
            }

            NamiLog.debug("${List::class.java} not available in cache!")

            val fetchedSkus = fetchSkus(appId)

            return if (fetchedSkus != null) {
                NamiLog.debug("${List::class.java} fetched successfully!")
                fetchedSkus
            } else {
                null
            }
        } catch (exception: Exception) {
            return null
        }
    }

    fun loadCachedSkus(): List<SKU>? {
        return try {
            // An empty in-memory list counts as a miss and falls through to the purchased SKUs.
            // JSON errors become null, and any other Throwable is rethrown.
            prefsDao.getSkus()?.takeIf { it.isNotEmpty() }
                ?: prefsDao.getPurchasedSkus()
        } catch (error: Throwable) {
            error.rethrowUnlessJsonError()
            null
        }
    }

    suspend fun fetchSkus(appId: String): List<SKU>? {
        var skuList: List<SKU>? = null

        // The constructor SKUs are written to prefsDao before the capability check, so they are
        // stored even in paywalls-only mode.
        skus?.let { prefsDao.setSkus(skus) }

        if (StoreState.appConfig.configHasCapability(Capability.THIRD_PARTY_TRANSACTIONS)) {
            if (StoreState.appConfig.configHasCapability(Capability.THIRD_PARTY_TRANSACTIONS)) {
                NamiLog.debug("Skipping skus update - paywalls-only mode")
            }
            // Returns the constructor list unchanged, which may be null, without calling the API.
            return skus
        }
        val flow = flow {
            val productResultRaw = namiService.getProducts(appId)
            emit(productResultRaw)
        }
        val pageResponse = ApiFlowBuilder.build(null, ApiResponseFlow(flow))
        // A response that is not an ApiSuccessResponse makes allPages null, so nothing is saved
        // and null is returned.
        val allPages =
            (ApiErrorHandlingFlow(pageResponse, postDeviceUseCase).single() as? ApiSuccessResponse)
                ?.parseListResponse(SKU::class.java)
        if (allPages != null) {
            val mutableItems = allPages.items.toMutableList()
            skuList = mutableItems
            // mutableItems is the same list object skuList refers to, so any pages fetchAllPages
            // adds to it are also saved and returned.
            allPages.nextUrl?.let {
                fetchAllPages(
                    postDeviceUseCase,
                    SKU::class.java,
                    namiService,
                    it,
                    mutableItems
                )
            }
        }

        if (skuList != null) {
            prefsDao.saveSkus(skuList)
        }

        return skuList
    }
}
