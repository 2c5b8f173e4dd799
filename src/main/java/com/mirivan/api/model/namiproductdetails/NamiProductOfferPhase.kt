/*
 * Describes one phase of an offer: an optional payment mode, a period count stored as text and a
 * subscription period, plus string-keyed prices that default to an empty map.
 */
package com.mirivan.api.model.namiproductdetails

import com.mirivan.paywall.SubscriptionPeriod
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class NamiProductOfferPhase(
    var phase_ref_id: String? = null,
    var paymentMode: NamiProductOfferPhaseType? = null,
    var prices: Map<String, Double> = mapOf(),
    var numberOfPeriods: String? = null,
    var subscriptionPeriod: SubscriptionPeriod? = null,
)
