package com.mirivan.api

/**
 * @suppress
 */

data class ApiSuccessResponse<out T>(
    val body: T
) : ApiResult<T>()
