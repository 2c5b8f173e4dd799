/*
 * Lists the phase payment modes, and Moshi's built-in enum handling maps each constant through its
 * @Json name, which value repeats.
 */
package com.mirivan.api.model.namiproductdetails

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
enum class NamiProductOfferPhaseType(val value: String) {
    @Json(name = "pay_as_you_go")
    PAY_AS_YOU_GO("pay_as_you_go"),
    @Json(name = "pay_up_front")
    PAY_UP_FRONT("pay_up_front"),
    @Json(name = "free_trial")
    FREE_TRIAL("free_trial")
}
