/*
 * Links a journey ID to an external ID through the repository's loginExternalId call, then
 * refreshes the stored journey state for that journey ID, but only on success.
 */
package com.mirivan.customer.usecase

import com.mirivan.api.ApiErrorResponse
import com.mirivan.api.toNamiError
import com.mirivan.store.repository.CustomerJourneyRepository
import com.mirivan.store.repository.DeviceRepository
import com.mirivan.util.NamiError

internal class LinkCustomerJourneyUseCase(private val userRepository: DeviceRepository,
                                          private val customerJourneyStateRepository: CustomerJourneyRepository) {
    suspend fun linkCustomerJourney(journeyId: String, externalId: String): Pair<Boolean, NamiError?> {
        val apiResponse = userRepository.loginExternalId(journeyId, externalId)

        val success = apiResponse !is ApiErrorResponse

        // Refresh is skipped on failure, and its result does not change the returned pair, which
        // reflects only the login response.
        if(success) {
            customerJourneyStateRepository.refreshCustomerJourneyState(journeyId)
        }

        return Pair(success, apiResponse.toNamiError())
    }
}
