/*
 * Sends the stored impression for the stored device through the service held in Nami.refs, then
 * passes the Retrofit response to a flow collector.
 */
package com.mirivan.api

import com.mirivan.Nami
import com.mirivan.api.request.ImpressionRequest
import com.mirivan.api.response.IdResponse
import kotlinx.coroutines.flow.FlowCollector
import retrofit2.Response

/** Posts one [ImpressionRequest] and emits the raw response */
public class ImpressionEmitter(
    private val deviceId: String,
    private val impressionRequest: ImpressionRequest,
) {
    public suspend fun emitTo(emitCollector: FlowCollector<Response<IdResponse>>) {
        // The cast throws ClassCastException if namiService holds anything other than a NamiApi.
        val emitApi = Nami.refs.namiService.value as NamiApi
        val emitAppPlatformId = Nami.refs.appPlatformId
        val emitAction = emitApi.postImpression(emitAppPlatformId, deviceId, impressionRequest)

        emitCollector.emit(emitAction)
    }
}
