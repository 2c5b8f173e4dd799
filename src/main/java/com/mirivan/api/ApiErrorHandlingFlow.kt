/*
 * A flow that passes every upstream emission through ApiErrorHandler, so the error side effects
 * run as each result is collected.
 */
package com.mirivan.api

import com.mirivan.domain.usecases.PostDeviceUseCase
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ApiErrorHandlingFlow(
    private val upstream: Flow<Any>,
    private val postDeviceUseCase: PostDeviceUseCase?
) : Flow<ApiResult<Any>> {
    override suspend fun collect(collector: FlowCollector<ApiResult<Any>>) {
        upstream.collect(ApiErrorHandler(collector, postDeviceUseCase))
    }
}
