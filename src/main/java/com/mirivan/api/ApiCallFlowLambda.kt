/*
 * Wraps a suspending Retrofit call as a flow body that emits one raw Response each time the flow
 * is collected.
 */
package com.mirivan.api

import kotlinx.coroutines.flow.FlowCollector
import retrofit2.Response

internal class ApiCallFlowLambda(private val block: suspend () -> Response<Any>) : suspend (FlowCollector<Any?>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Any?>) {
        collector.emit(block())
    }
}
