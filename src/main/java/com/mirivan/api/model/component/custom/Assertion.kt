/*
 * Holds one comparison read from JSON: a value, an expected value and their operator, each
 * nullable.
 */
package com.mirivan.api.model.component.custom

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Assertion(
    @Json(name = "value") val value: Any?,
    @Json(name = "expected") val expected: Any?,
    @Json(name = "operator") val operator: ConditionOperator?
)
