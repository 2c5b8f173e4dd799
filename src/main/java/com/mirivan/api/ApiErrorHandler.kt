/*
 * Inspects each API result on its way downstream and reacts to its error type before passing it on
 * unchanged. A device-ID mismatch asks the optional PostDeviceUseCase to recreate the device ID.
 * Configuration, account and store errors are logged at warn level, and all other errors at debug
 * level.
 */
package com.mirivan.api

import com.mirivan.domain.usecases.PostDeviceUseCase
import com.mirivan.internal.NamiLog
import kotlinx.coroutines.flow.FlowCollector

internal class ApiErrorHandler(
    private val collector: FlowCollector<ApiResult<Any>>,
    private val deviceIdUseCase: PostDeviceUseCase?
) :
    FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Upstream must emit ApiResult values, as ResponseMapper does; any other value throws
        // ClassCastException here.
        val result = value as ApiResult<Any>
        if (result is ApiErrorResponse) {
            when (result.type) {
                ApiErrorCode.DEVICE_ID_MISMATCH -> {
                    NamiLog.debug("Mismatch in appPlatformID & deviceId found! Re-creating deviceId")
                    deviceIdUseCase?.recreateDeviceId(true)
                }
                ApiErrorCode.INVALID_BUNDLE_ID, ApiErrorCode.INVALID_PLATFORM_APP_ID, ApiErrorCode.UNKNOWN_ERROR, ApiErrorCode.INVALID_APP_ACCOUNT_TOKEN, ApiErrorCode.SUBSCRIPTION_NOT_FOUND_ERROR, ApiErrorCode.TRANSACTION_NOT_FOUND_ERROR, ApiErrorCode.GOOGLE_ERROR -> {
                    result.errorMessage?.let { localErrorMessage ->
                        NamiLog.warn(localErrorMessage)
                    }
                }
                else -> {
                    result.errorMessage?.let { localErrorMessage ->
                        NamiLog.debug(localErrorMessage)
                    }
                }
            }
        }
        // Every result, mismatches included, still reaches the downstream collector after
        // handling.
        collector.emit(result)
    }
}
