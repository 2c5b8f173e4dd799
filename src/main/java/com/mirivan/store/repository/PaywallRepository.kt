package com.mirivan.store.repository

import com.mirivan.Nami
import com.mirivan.api.ApiErrorHandlingFlow
import com.mirivan.api.ApiFlowBuilder
import com.mirivan.api.ApiResponseFlow
import com.mirivan.api.ApiSuccessResponse
import com.mirivan.api.NamiApi
import com.mirivan.api.fetchAllPages
import com.mirivan.api.model.Capability
import com.mirivan.api.model.Paywall2
import com.mirivan.api.model.PaywallStatus
import com.mirivan.api.model.configHasCapability
import com.mirivan.api.parseListResponse
import com.mirivan.domain.usecases.PostDeviceUseCase
import com.mirivan.internal.NamiLog
import com.mirivan.store.StoreApi
import com.mirivan.store.StoreState
import com.mirivan.util.extensions.rethrowUnlessJsonError
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.single

internal class PaywallRepository(
    val prefsDao: StoreApi,
    val namiService: NamiApi,
    val postDeviceUseCase: PostDeviceUseCase,
    paywalls: List<Paywall2>? = null,
) {
    /**
     * Paywalls passed at construction go into prefsDao, so the first loadCachedPaywalls finds them
     * without a network fetch.
     */
    init {
        if (paywalls != null) {
            prefsDao.setPaywalls(paywalls)
        }
    }

    /**
     * Return the list of Paywalls. In order, this function will:
     * (1) check if the paywalls are in memory, and if so return them
     * (2) check if the paywalls are in preferences cache, and if so return them
     * (3) fetch the paywalls from Nami, returning null (and logging an error) if that fails
     */
    suspend fun getPaywalls(appId: String): List<Paywall2>? {
        // Any Exception from the cache lookup or the fetch ends as a null result, so callers only
        // need to handle null.
        try {
            val cachedPaywalls = loadCachedPaywalls()

            if (cachedPaywalls != null) {
                return cachedPaywalls
            }

            NamiLog.debug("${List::class.java} not available in cache!")

            val fetchedPaywalls = fetchPaywalls(appId)

            return if (fetchedPaywalls != null) {
                NamiLog.debug("${List::class.java} fetched successfully!")
                fetchedPaywalls
            } else {
                null
            }
        } catch (exception: Exception) {
            return null
        }
    }

    /**
     * Return the list of available Paywalls. This function filters out any paywalls with a status
     * of UNDEFINED.
     *
     * If appId is null, it will return only paywalls that are already cached, either in memory
     * or stored on-disk from a previous app session.
     *
     * Otherwise it uses getPaywalls, which falls back to fetching the paywalls from the API and
     * returns null if that fails.
     */
    suspend fun getAvailablePaywalls(appId: String?): List<Paywall2>? {
        val paywalls = when {
            appId == null -> loadCachedPaywalls()
            else -> getPaywalls(appId)
        }

        return paywalls?.filter { it.status != PaywallStatus.UNDEFINED }
    }

    fun findPaywallById(id: String): Paywall2? {
        // This reads only the cache and never fetches. It returns null when nothing is cached, the
        // id is absent, or the match has status UNDEFINED.
        val paywalls = loadCachedPaywalls()?.filter { it.status != PaywallStatus.UNDEFINED }
        val paywall = paywalls?.firstOrNull {
            it.id == id
        }
        return paywall
    }

    fun loadCachedPaywalls(): List<Paywall2>? {
        return try {
            // An empty in-memory list counts as a miss and falls through to loadPaywalls. JSON
            // errors become null; any other Throwable is rethrown.
            prefsDao.getPaywalls()?.takeIf { it.isNotEmpty() }
                ?: prefsDao.loadPaywalls()
        } catch (error: Throwable) {
            error.rethrowUnlessJsonError()
            null
        }
    }

    suspend fun fetchPaywalls(appId: String): List<Paywall2>? {
        var paywallList: List<Paywall2>? = null
        // A missing token becomes "", which selects the endpoints that take no token below.
        val token = prefsDao.getToken() ?: ""
        val flow = flow {
            val paywallResultRaw = when {
                // LANGUAGE_MANAGEMENT picks the localized endpoints. In both branches a non-empty
                // token picks the token variant.
                StoreState.appConfig.configHasCapability(Capability.LANGUAGE_MANAGEMENT) -> when {
                    token.isNotEmpty() ->
                        namiService.getDevicePaywalls(appId, token, Nami.refs.languageCode)

                    else -> namiService.getPaywalls(appId, "3.2.8", Nami.refs.languageCode)
                }

                token.isNotEmpty() -> namiService.getDevicePaywalls(appId, token)

                else -> namiService.getPaywalls(appId, "3.2.8")
            }
            emit(paywallResultRaw)
        }
        val pageResponse = ApiFlowBuilder.build(null, ApiResponseFlow(flow))

        // Only an ApiSuccessResponse is parsed; any other response leaves allPages null and the
        // method returns null.
        val allPages =
            (ApiErrorHandlingFlow(pageResponse, postDeviceUseCase).single() as? ApiSuccessResponse)
                ?.parseListResponse(Paywall2::class.java)
        if (allPages != null) {
            val mutableItems = allPages.items.toMutableList()
            // paywallList is the same mutable list passed to fetchAllPages, so any items it adds
            // are returned too.
            paywallList = mutableItems
            allPages.nextUrl?.let {
                fetchAllPages(
                    postDeviceUseCase,
                    Paywall2::class.java,
                    namiService,
                    it,
                    mutableItems
                )
            }
        }
        if (paywallList == null) {
            NamiLog.debug("Failed to fetch paywall data from the backend.")
        }

        // Unlike SkuRepository, fetched paywalls are not written back to prefsDao here.
        return paywallList
    }

    /** The paywalls last fetched and kept with their campaign rules. */
    fun getCachedWebPaywalls(): List<Paywall2>? = prefsDao.getPaywalls()

    /** The paywalls the app shipped (initial config). */
    fun getCachedLocalPaywalls(): List<Paywall2>? = prefsDao.loadPaywalls()

    fun getPaywallById(id: String): Paywall2? = findPaywallById(id)
}
