/*
 * Sends the external user ID to the repository's clearAdvertisingId call and returns a success
 * flag with the converted error.
 */
package com.mirivan.customer.usecase

import com.mirivan.api.ApiErrorResponse
import com.mirivan.api.toNamiError
import com.mirivan.store.repository.DeviceRepository
import com.mirivan.util.NamiError

internal class LoginUserUseCase(private val userRepository: DeviceRepository) {

    suspend fun loginUser(externalUserId: String): Pair<Boolean, NamiError?> {
        val apiResponse = userRepository.clearAdvertisingId(externalUserId)

        // Success means the response is not an ApiErrorResponse.
        val success = apiResponse !is ApiErrorResponse

        return Pair(success, apiResponse.toNamiError())
    }
}
