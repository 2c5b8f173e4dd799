/*
 * Resets a customer journey by calling the repository's logout with the journey ID. When that
 * succeeds, it refreshes the journey state held by the journey repository, and the caller receives
 * a success flag and the converted error.
 */
package com.mirivan.customer.usecase

import com.mirivan.api.ApiErrorResponse
import com.mirivan.api.toNamiError
import com.mirivan.store.repository.CustomerJourneyRepository
import com.mirivan.store.repository.DeviceRepository
import com.mirivan.util.NamiError

internal class ResetCustomerJourneyUseCase(private val userRepository: DeviceRepository,
                                           private val customerJourneyStateRepository: CustomerJourneyRepository) {
    suspend fun resetCustomerJourney(journeyId: String): Pair<Boolean, NamiError?> {
        val apiResponse = userRepository.logout(journeyId)

        // Success is decided solely by whether logout returned an ApiErrorResponse.
        val success = apiResponse !is ApiErrorResponse

        // Refresh runs only after logout succeeds; its return value is unused, so the pair
        // reflects logout alone.
        if(success) {
            customerJourneyStateRepository.refreshCustomerJourneyState(journeyId)
        }

        return Pair(success, apiResponse.toNamiError())
    }
}
