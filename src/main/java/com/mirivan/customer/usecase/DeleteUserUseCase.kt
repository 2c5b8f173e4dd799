/*
 * Forwards the external user ID to the repository's clearVendorId call and returns whether it
 * succeeded, paired with the error converted from the response.
 */
package com.mirivan.customer.usecase

import com.mirivan.api.ApiErrorResponse
import com.mirivan.api.toNamiError
import com.mirivan.store.repository.DeviceRepository
import com.mirivan.util.NamiError

internal class DeleteUserUseCase(private val userRepository: DeviceRepository) {

    suspend fun deleteUser(externalUserId: String): Pair<Boolean, NamiError?> {
        val apiResponse = userRepository.clearVendorId(externalUserId)

        // Any response other than ApiErrorResponse counts as success.
        val success = apiResponse !is ApiErrorResponse

        return Pair(success, apiResponse.toNamiError())
    }
}
