/*
 * Groups two assertion lists, read from the keys assertions and orAssertions, with a nullable map
 * of attributes.
 */
package com.mirivan.api.model.component.custom

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ConditionAttribute(
    @Json(name = "assertions") val assertions: List<Assertion>?,
    @Json(name = "orAssertions") val orAssertion: List<Assertion>?,
    @Json(name = "attributes") val attributes: Map<String, Any>?
)
