/*
 * Keeps device identifiers (advertising id, CDP id, vendor id and external id) in step between the
 * server and the local store held by prefsDao. Each method reads the stored token first. If there
 * is none, it returns an ApiErrorResponse without calling namiService. Otherwise it wraps one
 * namiService call in ApiResponseFlow, ApiFlowBuilder.build and ApiErrorHandlingFlow (with
 * postDeviceUseCase), then takes the single result. The local value is written or cleared only
 * after that result is not an error, or, for logout, only after it is a success.
 */
package com.mirivan.store.repository

import com.mirivan.api.ApiErrorHandlingFlow
import com.mirivan.api.ApiErrorResponse
import com.mirivan.api.ApiFlowBuilder
import com.mirivan.api.ApiResponseFlow
import com.mirivan.api.ApiResult
import com.mirivan.api.ApiSuccessResponse
import com.mirivan.api.NamiApi
import com.mirivan.api.request.DeviceRequestAdvertisingIdBody
import com.mirivan.api.request.DeviceRequestCustomerDataPlatformIdBody
import com.mirivan.api.request.DeviceRequestVendorIdBody
import com.mirivan.api.request.LoginRequest
import com.mirivan.domain.usecases.PostDeviceUseCase
import com.mirivan.internal.NamiLog
import com.mirivan.store.StoreApi
import java.util.UUID
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.single

/**
 * All three collaborators come in through the constructor. The class keeps no state of its own
 * between calls, so every method reads the token again from prefsDao.
 */
internal class DeviceRepository(private val prefsDao: StoreApi,
                                private val namiService: NamiApi,
                                private val postDeviceUseCase: PostDeviceUseCase) {

    /**
     * Returns the ApiResult from the server call, or a local ApiErrorResponse when no token is
     * stored.
     */
    suspend fun clearAdvertisingId(applicationId: String): ApiResult<Any> {
        // The body carries null in place of an advertising id. attachAdvertisingId sends the same
        // body type with a value, through the same endpoint.
        val requestBody = DeviceRequestAdvertisingIdBody(null)
        // A missing device id is reported and logged like a failed request
        val result = prefsDao.getToken()?.let { token ->
            ApiErrorHandlingFlow(ApiFlowBuilder.build(null, ApiResponseFlow(flow { emit(namiService.updateAdvertisingId(applicationId, token, requestBody)) })), postDeviceUseCase).single()
        } ?: ApiErrorResponse("Device ID is null")
        // The stored advertising id stays in place when the request fails or no token exists.
        if(result is ApiErrorResponse) {
            NamiLog.warn("Clearing ad id failed - error: ${result.errorMessage ?: ""}")
        } else {
            prefsDao.clearAdvertisingId()
        }
        return result
    }

    suspend fun clearCdpId(applicationId: String): ApiResult<Any> {
        val requestBody = DeviceRequestCustomerDataPlatformIdBody(null)
        // The CDP-id update endpoint that attachCdpId uses is reused here, with a null body in
        // place of an id.
        val result = prefsDao.getToken()?.let { token ->
            ApiErrorHandlingFlow(ApiFlowBuilder.build(null, ApiResponseFlow(flow { emit(namiService.updateCustomerDataPlatformId(applicationId, token, requestBody)) })), postDeviceUseCase).single()
        } ?: ApiErrorResponse("Device ID is null")
        if(result is ApiErrorResponse) {
            NamiLog.warn("Clearing CDP id failed - error: ${result.errorMessage ?: ""}")
        } else {
            // The stored CDP id is cleared only after the server accepted the cleared CDP id.
            prefsDao.removeCdpId()
        }
        return result
    }

    suspend fun clearVendorId(applicationId: String): ApiResult<Any> {
        val requestBody = DeviceRequestVendorIdBody(null)
        // single() suspends until the wrapped flow completes and expects exactly one emitted
        // ApiResult. The flow body emits once, so the whole chain yields one value per call.
        val result = prefsDao.getToken()?.let { token ->
            ApiErrorHandlingFlow(ApiFlowBuilder.build(null, ApiResponseFlow(flow { emit(namiService.updateVendorId(applicationId, token, requestBody)) })), postDeviceUseCase).single()
        } ?: ApiErrorResponse("Device ID is null")
        if(result is ApiErrorResponse) {
            NamiLog.warn("Clearing vendor id failed - error: ${result.errorMessage ?: ""}")
        } else {
            // The stored vendor id changes only on a non-error result, so a failed clear leaves
            // the local and server values as they were.
            prefsDao.clearVendorId()
        }
        return result
    }

    /**
     * Unlike the clear and attach methods, logout returns early on a missing token instead of
     * folding that case into the result.
     */
    suspend fun logout(applicationId: String): ApiResult<Any> {
        val token = prefsDao.getToken() ?: return ApiErrorResponse("Device ID is null")
        // The logout request has no body, only the application id and the token.
        val result = ApiErrorHandlingFlow(ApiFlowBuilder.build(null, ApiResponseFlow(flow { emit(namiService.logout(applicationId, token)) })), postDeviceUseCase).single()
        // This checks for ApiSuccessResponse rather than "not an error", so any other ApiResult
        // type also leaves the external id untouched.
        if(result is ApiSuccessResponse) prefsDao.clearExternalId()
        return result
    }

    suspend fun loginExternalId(applicationId: String, externalId: String): ApiResult<Any> {
        // The external id is wrapped in a LoginRequest before the token check, so the body is
        // built even when the method returns early.
        val requestBody = LoginRequest(externalId)
        // As in logout, a missing token returns before any request and nothing is logged.
        val token = prefsDao.getToken() ?: return ApiErrorResponse("Device ID is null")
        val result = ApiErrorHandlingFlow(ApiFlowBuilder.build(null, ApiResponseFlow(flow { emit(namiService.login(applicationId, token, requestBody)) })), postDeviceUseCase).single()
        if(result is ApiErrorResponse) {
            NamiLog.warn("Login external id $externalId failed - error: ${result.errorMessage ?: ""}")
        } else {
            // The external id is stored only after a non-error response. A later logout clears it
            // again only on an ApiSuccessResponse.
            prefsDao.setExternalId(externalId)
        }
        return result
    }

    suspend fun attachCdpId(applicationId: String, cdpId: String): ApiResult<Any> {
        val requestBody = DeviceRequestCustomerDataPlatformIdBody(cdpId)
        // This is the same flow as clearCdpId, but the body holds cdpId, so a successful call
        // stores the id rather than removing it.
        val result = prefsDao.getToken()?.let { token ->
            ApiErrorHandlingFlow(ApiFlowBuilder.build(null, ApiResponseFlow(flow { emit(namiService.updateCustomerDataPlatformId(applicationId, token, requestBody)) })), postDeviceUseCase).single()
        } ?: ApiErrorResponse("Device ID is null")
        if(result is ApiErrorResponse) {
            NamiLog.warn("Attaching CDP id $cdpId failed - error: ${result.errorMessage ?: ""}")
        } else {
            prefsDao.setCdpId(cdpId)
        }
        return result
    }

    suspend fun attachAdvertisingId(applicationId: String, advertisingId: UUID): ApiResult<Any> {
        // The UUID is sent as its string form, while setAdvertisingId below keeps it locally as a
        // UUID.
        val requestBody = DeviceRequestAdvertisingIdBody(advertisingId.toString())
        val result = prefsDao.getToken()?.let { token ->
            ApiErrorHandlingFlow(ApiFlowBuilder.build(null, ApiResponseFlow(flow { emit(namiService.updateAdvertisingId(applicationId, token, requestBody)) })), postDeviceUseCase).single()
        } ?: ApiErrorResponse("Device ID is null")
        if(result is ApiErrorResponse) {
            // The warning includes the advertising id itself, so failed ids show up in the log.
            NamiLog.warn("Attaching advertising id $advertisingId failed - error: ${result.errorMessage ?: ""}")
        } else {
            prefsDao.setAdvertisingId(advertisingId)
        }
        return result
    }

    suspend fun attachVendorId(applicationId: String, vendorId: UUID): ApiResult<Any> {
        // Vendor ids follow the same pattern as advertising ids: string in the request body, UUID
        // in the local store.
        val requestBody = DeviceRequestVendorIdBody(vendorId.toString())
        val result = prefsDao.getToken()?.let { token ->
            ApiErrorHandlingFlow(ApiFlowBuilder.build(null, ApiResponseFlow(flow { emit(namiService.updateVendorId(applicationId, token, requestBody)) })), postDeviceUseCase).single()
        } ?: ApiErrorResponse("Device ID is null")
        if(result is ApiErrorResponse) {
            NamiLog.warn("Attaching vendor id $vendorId failed - error: ${result.errorMessage ?: ""}")
        } else {
            // The local vendor id is written only after the server call returns a non-error
            // result.
            prefsDao.setVendorId(vendorId)
        }
        return result
    }
}
