/*
 * Refreshes the customer journey state by requesting the device profile for the stored token. The
 * journey state from that profile is stored and then passed to NamiCustomerManager's handler. The
 * request goes through ApiResponseFlow, ApiFlowBuilder and ApiErrorHandlingFlow, and a success
 * body is parsed into a DeviceProfile with Moshi. Parse failures are logged and treated as no
 * profile. getCachedCustomerJourneyState reads the stored state without any request.
 */
package com.mirivan.store.repository

import com.mirivan.Nami
import com.mirivan.api.ApiErrorHandlingFlow
import com.mirivan.api.ApiResponseFlow
import com.mirivan.api.ApiSuccessResponse
import com.mirivan.api.NamiApi
import com.mirivan.api.ApiFlowBuilder
import com.mirivan.customer.CustomerJourneyState
import com.mirivan.customer.DeviceProfile
import com.mirivan.customer.NamiCustomerManager
import com.mirivan.domain.usecases.PostDeviceUseCase
import com.mirivan.internal.NamiContext
import com.mirivan.internal.NamiLog
import com.mirivan.store.StoreApi
import com.mirivan.util.extensions.rethrowUnlessJsonError
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.single

internal class CustomerJourneyRepository(
    private val prefsDao: StoreApi,
    private val namiService: NamiApi,
    private val postDeviceUseCase: PostDeviceUseCase
) {

    internal suspend fun refreshCustomerJourneyState(
        appId: String
    ): CustomerJourneyState? {
        // Anonymous mode returns here before the token is read, so no profile request is made and
        // the stored state stays as it was.
        if (prefsDao.isAnonymousMode) {
            NamiLog.debug("Skipping customer journey state update - anonymous mode")
            return null
        }

        val token = prefsDao.token

        var deviceResponse: DeviceProfile? = null
        // A null or empty token skips the request, so deviceResponse stays null, nothing is
        // stored, no handler runs and null is returned.
        if (!token.isNullOrEmpty()) {
            val response = ApiResponseFlow(flow {
                val apiResponse = namiService.getProfile(appId, token)
                emit(apiResponse)
            })

            val apiFlow = ApiFlowBuilder.build(path = null, apiResponseFlow = response)

            deviceResponse =  ApiErrorHandlingFlow(
                upstream = apiFlow,
                postDeviceUseCase = postDeviceUseCase
            ).single().let {
                if (it is ApiSuccessResponse<*>) {
                    try {
                        val moshi = NamiContext.MoshiFactory.createMoshi()
                        val jsonAdapter =
                            moshi.adapter(DeviceProfile::class.java).nullSafe().lenient()
                        // The body is cast to String before parsing, so a failed cast lands in the
                        // same catch as a JSON error and gives null.
                        jsonAdapter.fromJson(it.body as String)
                    } catch (exception: Exception) {
                        val warnMsg =
                            DeviceProfile::class.java.toString() + " Response json parsing exception occurred" +
                                    " with $exception"
                        NamiLog.warn(warnMsg)
                        null
                    }
                } else {
                    null
                }
            }

        }

        deviceResponse?.let {
            // The state is stored first, so it is kept even when the handler is skipped or not
            // set.
            prefsDao.setJourneyState(it.customerJourneyState)

            val customerJourneyState = it.customerJourneyState
            // The handler is skipped only when purchase management is explicitly disabled
            val handled = Nami.purchaseManagementEnabled() != false

            if (handled) {
                NamiCustomerManager.onCustomerJourneyStateHandler
                    ?.invoke(customerJourneyState)
            }
        }

        return deviceResponse?.customerJourneyState
    }

    fun getCachedCustomerJourneyState() =
        runCatching {
            // A failure while reading goes through rethrowUnlessJsonError, and any failure left
            // after that becomes null.
            prefsDao.getJourneyState()
        }.rethrowUnlessJsonError().getOrNull()
}
