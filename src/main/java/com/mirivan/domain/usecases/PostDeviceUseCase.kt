package com.mirivan.domain.usecases

import com.mirivan.api.ApiErrorHandlingFlow
import com.mirivan.api.ApiFlowBuilder
import com.mirivan.api.ApiResponseFlow
import com.mirivan.api.ApiSuccessResponse
import com.mirivan.api.NamiApi
import com.mirivan.api.extractId
import com.mirivan.internal.NamiLog
import com.mirivan.rfv.EngagementTracker
import com.mirivan.store.StoreApi
import com.mirivan.util.DeviceInfo
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.single

/**
 * Registers this device with the server and keeps the device id it gets back, with the hash of
 * the device info it sent.
 */
internal class PostDeviceUseCase(
    private val appPlatformId: String,
    private val deviceInfo: DeviceInfo,
    private val namiService: NamiApi,
    private val prefs: StoreApi,
    private val engagementTracker: EngagementTracker,
) {
    suspend operator fun invoke(recreated: Boolean) {
        val result = ApiErrorHandlingFlow(
            ApiFlowBuilder.build(null, ApiResponseFlow(flow {
                emit(namiService.registerDevice(appPlatformId, deviceInfo.toRequestBody()))
            })),
            // A failed registration is not retried from here.
            null
        ).single()
        val deviceId = (result as? ApiSuccessResponse<*>)?.extractId()
        if (deviceId == null) {
            NamiLog.warn("Device registration failed")
            return
        }
        NamiLog.debug(if (recreated) "Device re-created: $deviceId" else "Device registered: $deviceId")
        prefs.setDeviceId(deviceId)
        prefs.setDeviceHash(deviceInfo.hashCode())
    }

    /** Forgets the device id the server rejected and registers the device anew. */
    suspend fun recreateDeviceId(recreated: Boolean) {
        prefs.clearDeviceId()
        invoke(recreated)
    }
}
