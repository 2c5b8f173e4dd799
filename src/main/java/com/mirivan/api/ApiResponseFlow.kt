/*
 * A flow that turns each raw Retrofit Response from upstream into an ApiResult through
 * ResponseMapper.
 */
package com.mirivan.api

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ApiResponseFlow(private val upstream: Flow<Any>) : Flow<ApiResult<Any>> {
    override suspend fun collect(collector: FlowCollector<ApiResult<Any>>) {
        upstream.collect(ResponseMapper(collector))
    }
}
