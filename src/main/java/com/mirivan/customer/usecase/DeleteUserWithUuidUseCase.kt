/*
 * Passes the external user ID and UUID to the repository's attachVendorId call and returns a
 * success flag with the converted error.
 */
package com.mirivan.customer.usecase

import com.mirivan.api.ApiErrorResponse
import com.mirivan.api.toNamiError
import com.mirivan.store.repository.DeviceRepository
import com.mirivan.util.NamiError
import java.util.UUID

internal class DeleteUserWithUuidUseCase(private val userRepository: DeviceRepository) {

    suspend fun deleteUserWithUuid(externalUserId: String, uuid: UUID): Pair<Boolean, NamiError?> {
        val apiResponse = userRepository.attachVendorId(externalUserId, uuid)

        val success = apiResponse !is ApiErrorResponse

        // The error comes from toNamiError on the same response, whatever its type.
        return Pair(success, apiResponse.toNamiError())
    }
}
