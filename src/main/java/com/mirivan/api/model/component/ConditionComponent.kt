/*
 * A Moshi-mapped paywall component of type CONDITION that holds child components and two nullable
 * Assertion lists, read from the JSON keys assertions and orAssertions.
 */
package com.mirivan.api.model.component

import com.mirivan.api.model.component.custom.Assertion
import com.mirivan.api.model.component.custom.ComponentType
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ConditionComponent(
    @Json(name = "components")      val components: List<BasePaywallComponent>?,
    @Json(name = "assertions")      val assertion: List<Assertion>?,
    @Json(name = "orAssertions")    val orAssertion: List<Assertion>?
) : BasePaywallComponent(ComponentType.CONDITION){
    /**
     * copy() is shallow, so the copy shares its lists and child components with this instance.
     */
    override fun uCopy(): BasePaywallComponent = copy()
}
