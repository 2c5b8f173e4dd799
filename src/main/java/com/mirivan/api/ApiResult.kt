package com.mirivan.api

/**
 * A server call's outcome: a body, no body (204 or empty), or an error.
 */
sealed class ApiResult<out T>

class ApiEmptyResponse<T> : ApiResult<T>()

/**
 * The error codes the server puts in an error body's "code", plus the device id mismatch that a
 * 400 naming device_platform means.
 */
enum class ApiErrorCode(val code: String) {
    DEVICE_ID_MISMATCH("device_id_mismatch"),
    INVALID_BUNDLE_ID("invalid_bundle_id"),
    INVALID_PLATFORM_APP_ID("invalid_platform_app_id"),
    INVALID_APP_ACCOUNT_TOKEN("invalid_app_account_token"),
    SUBSCRIPTION_NOT_FOUND_ERROR("subscription_not_found"),
    TRANSACTION_NOT_FOUND_ERROR("transaction_not_found"),
    GOOGLE_ERROR("google_error"),
    UNKNOWN_ERROR("unknown_error"),
}
