/*
 * Moshi-mapped stack component that holds an optional list of child components and is tagged with
 * the STACK type.
 */
package com.mirivan.api.model.component

import com.mirivan.api.model.component.custom.ComponentType
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class StackComponent(
    @Json(name = "components") val components: List<BasePaywallComponent>?
): BasePaywallComponent(component = ComponentType.STACK) {
    /**
     * This is a shallow copy, so the child list is shared with the original.
     */
    override fun uCopy(): BasePaywallComponent = this.copy()
}
