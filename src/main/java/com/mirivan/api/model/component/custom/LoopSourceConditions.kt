package com.mirivan.api.model.component.custom

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * It has the same fields as Assertion but is a separate type with its own adapter.
 */
@JsonClass(generateAdapter = true)
data class LoopSourceConditions(
    @Json(name = "value") val value: Any?,
    @Json(name = "expected") val expected: Any?,
    @Json(name = "operator") val operator: ConditionOperator?
)
