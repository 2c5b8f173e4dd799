package com.mirivan.api.model.component.custom

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Both fields are nullable, so an action with no function or parameters still parses.
 */
@JsonClass(generateAdapter = true)
data class UserAction (
    @Json(name = "function") val function: PaywallAction?,
    @Json(name = "parameters") val parameters: UserActionParameters?
) {
    /** The function, as the video buttons name it. */
    val action: PaywallAction? get() = function
}
