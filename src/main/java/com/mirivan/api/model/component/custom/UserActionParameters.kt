/*
 * Carries the optional arguments of a user action: partial state, url, screen, promo, a
 * confirmation message, and a list of assertions under confirmBeforePurchase.
 */
package com.mirivan.api.model.component.custom

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UserActionParameters(
    @Json(name = "partialState") val partialState: Map<String, Any>?,
    @Json(name = "url") val url: String?,
    @Json(name = "screen") val screen: String?,
    @Json(name = "promo") val promo: String?,
    @Json(name = "confirmationMessage") val confirmationMessage: String?,
    @Json(name = "confirmBeforePurchase") val confirmBeforePurchase: List<Assertion>?
)
{
    /**
     * Lists all six fields by name, and the assertions print through the Assertion data class's
     * own toString.
     */
    override fun toString() = "UserActionParameters(partialState=$partialState, url=$url, " +
            "screen=$screen, promo=$promo, confirmationMessage=$confirmationMessage, " +
            "confirmBeforePurchase=$confirmBeforePurchase)"
}
