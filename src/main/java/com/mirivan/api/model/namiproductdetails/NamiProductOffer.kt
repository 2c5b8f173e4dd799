/*
 * Holds one offer: an optional reference id, type and base plan id, plus a phase list that
 * defaults to empty.
 */
package com.mirivan.api.model.namiproductdetails

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class NamiProductOffer(
    var offer_ref_id: String? = null,
    var offer_type: NamiProductOfferType? = null,
    var offer_phases: List<NamiProductOfferPhase> = listOf(),
    var offer_base_plan_id: String? = null,
)
