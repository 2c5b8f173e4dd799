/*
 * Passes the external user ID and password to the repository's attachCdpId call and returns a
 * success flag with the converted error.
 */
package com.mirivan.customer.usecase

import com.mirivan.api.ApiErrorResponse
import com.mirivan.api.toNamiError
import com.mirivan.store.repository.DeviceRepository
import com.mirivan.util.NamiError

internal class RegisterUserUseCase(private val userRepository: DeviceRepository) {

    suspend fun registerUser(externalUserId: String, password: String): Pair<Boolean, NamiError?> {
        val apiResponse = userRepository.attachCdpId(externalUserId, password)

        // Any result that is not an ApiErrorResponse counts as success.
        val success = apiResponse !is ApiErrorResponse

        return Pair(success, apiResponse.toNamiError())
    }
}
