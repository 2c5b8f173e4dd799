package com.mirivan.api

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch

/**
 * Finishes a call's flow: HTTP and I/O failures become error results instead of exceptions.
 */
internal object ApiFlowBuilder {
    @Suppress("UNCHECKED_CAST")
    fun build(path: String?, apiResponseFlow: Flow<ApiResult<Any>>): Flow<Any> =
        (apiResponseFlow as Flow<Any?>).catch(ApiExceptionHandler()) as Flow<Any>
}
