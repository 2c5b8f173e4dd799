/*
 * Passes the external user ID and UUID to attachAdvertisingId and returns a success flag with the
 * error converted from the same response.
 */
package com.mirivan.customer.usecase

import com.mirivan.api.ApiErrorResponse
import com.mirivan.api.toNamiError
import com.mirivan.store.repository.DeviceRepository
import com.mirivan.util.NamiError
import java.util.UUID

internal class LoginUserWithUuidUseCase(private val userRepository: DeviceRepository) {

    suspend fun loginUserWithUuid(externalUserId: String, uuid: UUID): Pair<Boolean, NamiError?> {
        val apiResponse = userRepository.attachAdvertisingId(externalUserId, uuid)

        // Only an ApiErrorResponse makes this false.
        val success = apiResponse !is ApiErrorResponse

        return Pair(success, apiResponse.toNamiError())
    }
}
