package com.mirivan.internal

import com.mirivan.Nami
import com.mirivan.api.ApiErrorHandlingFlow
import com.mirivan.api.ApiFlowBuilder
import com.mirivan.api.ApiResponseFlow
import com.mirivan.api.ApiSuccessResponse
import com.mirivan.api.extractId
import com.mirivan.api.model.Capability
import com.mirivan.api.model.configHasCapability
import com.mirivan.api.request.SessionRequest
import com.mirivan.customer.NamiCustomerManager
import com.mirivan.store.StoreState
import com.mirivan.util.DateUtils
import java.time.OffsetDateTime
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.single

/**
 * Holds the time of the last session start attempt and the id of the last session the server
 * accepted.
 */
internal object SessionManager {
    var lastSessionTime: OffsetDateTime? = null
    var sessionId: String? = null

    suspend fun startSession(previousScreenName: String?) {
        // skipping session posts for anonymous user
        if (NamiCustomerManager.inAnonymousMode()) {
            NamiLog.instance.debug("Skipping session start call - anonymous mode")
        } else {
            val requestTime = DateUtils.now()
            // The session counter is reset and lastSessionTime is updated before the token
            // check. Both happen even when no session is posted.
            Nami.refs.store.value.resetSessionCounter()
            lastSessionTime = requestTime
            // Without a token the session can't be posted
            val token = Nami.refs.store.value.token
                ?: return

            val sessionFlow = flow {
                NamiLog.instance.debug("Posting session...")
                emit(
                    Nami.refs.namiService.value.startSession(
                        Nami.refs.appPlatformId,
                        token,
                        SessionRequest(
                            startDateTime = lastSessionTime.toString(),
                            platform = Nami.refs.platformName()
                        )
                    )
                )
            }
            val success = ApiErrorHandlingFlow(
                ApiFlowBuilder.build(null, ApiResponseFlow(sessionFlow)),
                Nami.refs.domainUseCases.value
            ).single()

            // sessionId is replaced only on success with an extractable id. Otherwise the previous
            // id is kept.
            if (success is ApiSuccessResponse) {
                val id = success.extractId()
                if (id != null) {
                    // The engagement tracker starts its screen session only when the app config has the
                    // ML capability. It uses the same requestTime that was sent to the server.
                    if (StoreState.appConfig.configHasCapability(Capability.ML)) {
                        Nami.refs.engagementTracker.value.startScreenSession(requestTime, previousScreenName ?: "unknown")
                    }
                    sessionId = id
                }
            }

        }
    }
}
