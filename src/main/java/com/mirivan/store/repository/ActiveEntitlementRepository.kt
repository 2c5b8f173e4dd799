/*
 * Fetches the device's active entitlements from the Nami API, follows pagination, then saves them
 * through StoreApi and passes them to NamiEntitlementManager's handler. Before any request,
 * anonymous mode or a missing entitlement-management capability in StoreState.appConfig ends the
 * call with an empty list. The request is wrapped in ApiResponseFlow, ApiFlowBuilder and
 * ApiErrorHandlingFlow, and single() expects exactly one emitted result.
 */
package com.mirivan.store.repository

import com.mirivan.api.ApiErrorHandlingFlow
import com.mirivan.api.ApiFlowBuilder
import com.mirivan.api.ApiResponseFlow
import com.mirivan.api.ApiSuccessResponse
import com.mirivan.api.NamiApi
import com.mirivan.api.fetchAllPages
import com.mirivan.api.model.ActiveEntitlement
import com.mirivan.api.model.Capability
import com.mirivan.api.model.configHasCapability
import com.mirivan.api.parseListResponse
import com.mirivan.api.response.ListResponse
import com.mirivan.domain.usecases.PostDeviceUseCase
import com.mirivan.entitlement.NamiEntitlementManager
import com.mirivan.internal.NamiLog
import com.mirivan.store.StoreApi
import com.mirivan.store.StoreState
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.single

internal class ActiveEntitlementRepository constructor(
    private val prefsDao: StoreApi,
    private val namiService: NamiApi,
    private val postDeviceUseCase: PostDeviceUseCase
) {
    /**
     * The result has three cases: an empty list when skipped by policy, null when no token is
     * stored or the response is not a success, and the full list otherwise.
     */
    suspend fun fetchActiveEntitlements(filterBy: String): List<ActiveEntitlement>? {
        if (prefsDao.isAnonymousMode() || !StoreState.appConfig.configHasCapability(Capability.ENTITLEMENT_MANAGEMENT)
        ) {
            if (prefsDao.isAnonymousMode()) {
                NamiLog.instance.debug("Skipping active entitlements update - anonymous mode")
            }
            if (!StoreState.appConfig.configHasCapability(Capability.ENTITLEMENT_MANAGEMENT)) {
                NamiLog.instance.debug("Skipping active entitlements update - entitlement management capability not enabled")
            }
            // An empty list rather than null marks a deliberate skip, so callers can tell it apart
            // from a failed fetch.
            return emptyList()
        }

        val token = prefsDao.getToken()
        // A null or empty token returns before any network call, so nothing is saved and the
        // handler is not invoked.
        if (token.isNullOrEmpty()) return null

        // On API errors the device is posted again through postDeviceUseCase
        var result = ApiErrorHandlingFlow(
            ApiFlowBuilder.build(
                null,
                ApiResponseFlow(flow { emit(namiService.getActiveEntitlements(filterBy, token)) })
            ),
            postDeviceUseCase
        ).single()

        return if (result is ApiSuccessResponse) {
            val response: ListResponse<ActiveEntitlement>? =
                result.parseListResponse(ActiveEntitlement::class.java)
            response
                ?.run {
                    // A mutable copy is needed so that fetchAllPages can append each later page
                    // into the same list when nextUrl is present.
                    items.toMutableList()
                        .also { list ->
                            nextUrl?.let { t ->
                                fetchAllPages(
                                    postDeviceUseCase,
                                    ActiveEntitlement::class.java,
                                    namiService,
                                    t,
                                    list
                                )
                            }
                        }
                        .also {
                            // Saving and notifying happen only on this success path; if
                            // parseListResponse yields null, the safe-call chain skips both and
                            // returns null.
                            prefsDao.saveActiveEntitlements(
                                it
                            )
                            NamiEntitlementManager.invokeActiveEntitlementsHandler(it)
                        }
                }
        } else null

    }
}
