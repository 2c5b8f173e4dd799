/*
 * Moshi-mapped text list component with untyped texts, a required font size and color, optional
 * spacing and a nested bullet component, tagged with the TEXT_LIST type.
 */
package com.mirivan.api.model.component

import com.mirivan.api.model.component.custom.ComponentType
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class TextListComponent(
    @Json(name = "texts") var texts: Any,
    @Json(name = "fontSize") val fontSize: Int,
    @Json(name = "fontName") var fontName: String?,
    @Json(name = "fontColor") val fontColor: String,
    @Json(name = "spacing") val spacing: Int?,
    @Json(name = "bulletComponent") val bulletComponent: BasePaywallComponent?,
): BasePaywallComponent(component = ComponentType.TEXT_LIST) {
    /**
     * This is a shallow copy, so texts and bulletComponent are shared with the original rather
     * than duplicated.
     */
    override fun uCopy(): BasePaywallComponent = this.copy()
}
