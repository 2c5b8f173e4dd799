package com.mirivan.api

/**
 * @suppress
 */

data class ApiErrorResponse<out T>(
    val errorMessage: String? = null,
    val type: ApiErrorCode = ApiErrorCode.UNKNOWN_ERROR
) : ApiResult<T>()
