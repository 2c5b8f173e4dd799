/*
 * Moshi models for the server's device profile, whose journey flags each default to false in the
 * constructor. They come with the list of account actions.
 */
package com.mirivan.customer

import com.squareup.moshi.Json

/**
 * Where the customer stands in their subscription's life.
 */
data class CustomerJourneyState(
    @Json(name = "former_subscriber") val formerSubscriber: Boolean = false,
    @Json(name = "in_grace_period") val inGracePeriod: Boolean = false,
    @Json(name = "in_trial_period") val inTrialPeriod: Boolean = false,
    @Json(name = "in_intro_offer_period") val inIntroOfferPeriod: Boolean = false,
    @Json(name = "is_cancelled") val isCancelled: Boolean = false,
    @Json(name = "in_pause") val inPause: Boolean = false,
    @Json(name = "in_account_hold") val inAccountHold: Boolean = false,
)

/**
 * The server's profile of this device.
 */
data class DeviceProfile(
    @Json(name = "customer_journey_state") val customerJourneyState: CustomerJourneyState,
)

/**
 * The action passed to NamiCustomerManager.onNamiAccountStateHandler, together with a Boolean and
 * an optional NamiError.
 */
enum class AccountStateAction {
    LOGIN,
    LOGOUT,
    NAMI_DEVICE_ID_SET,
    NAMI_DEVICE_ID_CLEARED,
}
