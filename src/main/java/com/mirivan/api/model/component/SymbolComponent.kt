/*
 * Moshi-mapped symbol component with a required name, an optional color string and an untyped font
 * size, tagged with the SYMBOL type.
 */
package com.mirivan.api.model.component

import com.mirivan.api.model.component.custom.ComponentType
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class SymbolComponent(
    @Json(name = "name") var name: String,
    @Json(name = "fontColor") val fontColor: String?,
    @Json(name = "fontSize") var fontSize: Any?
): BasePaywallComponent(component = ComponentType.SYMBOL) {
    /**
     * This is a shallow copy, so fontSize keeps the same decoded object.
     */
    override fun uCopy(): BasePaywallComponent = this.copy()
}
