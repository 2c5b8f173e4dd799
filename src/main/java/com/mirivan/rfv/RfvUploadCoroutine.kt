/*
 * Finishes the engagement session at a cutoff time, then gathers metric and impression data from
 * the given engagement pairs and posts the two lists joined together. The post is wrapped by
 * ApiFlowBuilder and ApiErrorHandlingFlow, and run suspends until that single response is
 * collected.
 */
package com.mirivan.rfv

import com.mirivan.Nami
import com.mirivan.api.ApiErrorHandlingFlow
import com.mirivan.api.ApiFlowBuilder
import com.mirivan.api.ApiResponseFlow
import com.mirivan.api.model.RfvData
import com.mirivan.store.EngageEvent
import java.time.OffsetDateTime
import kotlinx.collections.immutable.ImmutableList
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.single

internal class RfvUploadCoroutine(
    private val repository: EngagementTracker,
    private val cutoffTime: OffsetDateTime,
    private val engageTimes: ImmutableList<Pair<EngageEvent.Start, EngageEvent.End?>>
) {
    suspend fun run() {
        // The session is finished with the cutoff in epoch seconds before any refs or uploads are
        // read.
        repository.finishSession(cutoffTime.toEpochSecond())

        val refs = repository.refs
        val appPlatformId = refs.platformName()
        val deviceData = refs.store.value

        val rfvData = repository.uploadMetrics(deviceData, appPlatformId, engageTimes)
        val impressions = repository.uploadEntries(deviceData, appPlatformId, engageTimes)

        // Without a device token nothing is posted, although the session is already finished and
        // both upload calls have already run.
        deviceData.token?.let { token ->
            val useCase = Nami.refs.domainUseCases.value
            val call = flow {
                val response =
                    refs.namiService.value.postRfvData(
                        refs.appPlatformId,
                        token,
                        RfvData(rfvData.plus(impressions))
                    )
                emit(response)
            }
            val networkCall = ApiFlowBuilder.build(null, ApiResponseFlow(call))
            // single() collects the flow, so the request runs here; it throws if the flow emits no
            // element or more than one.
            ApiErrorHandlingFlow(networkCall, useCase).single()
        }
    }
}
