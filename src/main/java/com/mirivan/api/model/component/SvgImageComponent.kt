/*
 * Moshi-mapped SVG image component with a nullable URL and an optional fit mode, tagged with the
 * SVG_IMAGE type.
 */
package com.mirivan.api.model.component

import com.mirivan.api.model.component.custom.ComponentType
import com.mirivan.api.model.component.custom.ImageFit
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class SvgImageComponent(
    @Json(name = "url") val url: String?,
    @Json(name="imageCropping") var imageCropping: ImageFit?
): BasePaywallComponent(component =ComponentType.SVG_IMAGE) {
    /**
     * The data-class copy is a new object, so reassigning imageCropping on it leaves the original
     * unchanged.
     */
    override fun uCopy(): BasePaywallComponent = this.copy()
}
