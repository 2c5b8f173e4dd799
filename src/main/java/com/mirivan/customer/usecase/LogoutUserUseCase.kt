/*
 * Sends the external user ID to the repository's clearCdpId call and returns a success flag plus
 * the converted error.
 */
package com.mirivan.customer.usecase

import com.mirivan.api.ApiErrorResponse
import com.mirivan.api.toNamiError
import com.mirivan.store.repository.DeviceRepository
import com.mirivan.util.NamiError

internal class LogoutUserUseCase(private val userRepository: DeviceRepository) {

    suspend fun logoutUser(externalUserId: String): Pair<Boolean, NamiError?> {
        val apiResponse = userRepository.clearCdpId(externalUserId)

        val success = apiResponse !is ApiErrorResponse

        // Both values in the pair come from the single repository response.
        return Pair(success, apiResponse.toNamiError())
    }
}
