/*
 * Turns HTTP and network exceptions thrown while a flow is collected into ApiErrorResponse values,
 * so these failures arrive in the result stream instead of being thrown.
 */
package com.mirivan.api

import kotlinx.coroutines.flow.FlowCollector
import retrofit2.HttpException
import java.io.IOException

internal class ApiExceptionHandler : suspend (FlowCollector<Any?>, Throwable) -> Unit {
    /**
     * HttpException and IOException both become UNKNOWN_ERROR, carrying their message or "unknown
     * error". Any other throwable, cancellation included, is rethrown.
     */
    override suspend operator fun invoke(collector: FlowCollector<Any?>, e: Throwable) =
        when (e) {
            is HttpException -> {
                collector.emit(
                    ApiErrorResponse<Any>(
                        errorMessage = e.message ?: "unknown error",
                        type = ApiErrorCode.UNKNOWN_ERROR
                    )
                )
            }
            is IOException -> {
                collector.emit(
                    ApiErrorResponse<Any>(
                        errorMessage = e.message ?: "unknown error",
                        type = ApiErrorCode.UNKNOWN_ERROR
                    )
                )
            }
            else -> {
                throw e
            }
        }
}
