/*
 * Posts a session update whose body holds only an end time. The update goes through the
 * error-handling flow, and the caller suspends until it finishes.
 */
package com.mirivan.internal

import com.mirivan.Nami
import com.mirivan.api.ApiErrorHandlingFlow
import com.mirivan.api.ApiFlowBuilder
import com.mirivan.api.ApiResponseFlow
import com.mirivan.api.request.SessionRequest
import java.time.OffsetDateTime
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.single

/**
 * Sends a session request stamped with [requestTime] through the domain
 * use case handlers and waits for its single result.
 */
internal class SessionStartJob(
    private val refs: NamiContext,
    private val clientId: String,
    private val orgId: String,
    private val environment: String,
    private val requestTime: OffsetDateTime
) {
    suspend fun run() {

        // The flow is cold, so updateSession is called only when single() collects it below.
        val sessionFlow = flow {
            emit(
                refs.namiService.value.updateSession(
                    clientId,
                    orgId,
                    environment,
                    SessionRequest(endDateTime = requestTime.toString())
                )
            )
        }
        // single() throws if the flow does not emit exactly one item. The response itself is
        // discarded, so run only waits for the domain handlers to finish.
        ApiErrorHandlingFlow(
            ApiFlowBuilder.build(null, ApiResponseFlow(sessionFlow)),
            Nami.refs.domainUseCases.value
        ).single()
    }
}
