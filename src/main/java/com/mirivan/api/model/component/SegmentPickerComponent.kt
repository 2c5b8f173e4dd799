/*
 * Models a segment picker that Moshi parses from JSON: a tap action, its item components and an
 * optional id.
 */
package com.mirivan.api.model.component

import com.mirivan.api.model.component.custom.ComponentType
import com.mirivan.api.model.component.custom.UserAction
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SegmentPickerComponent(
    @Json(name = "onTap") val onTap: UserAction?,
    @Json(name = "components") val components: List<SegmentPickerItemComponent>?,
    @Json(name = "id") val id: String? = null,
) : BasePaywallComponent(ComponentType.SEGMENT_PICKER) {
    /**
     * Data class copy is shallow, so the copy shares the components list and onTap with the
     * original.
     */
    override fun uCopy(): BasePaywallComponent = this.copy()

    override fun toString(): String = "SegmentPickerComponent(onTap=$onTap, components=$components, id=$id)"
}
