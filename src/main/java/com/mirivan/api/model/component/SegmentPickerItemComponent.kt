/*
 * Models one segment of a segment picker, parsed by Moshi from JSON, with separate font, fill and
 * border styling for its active and inactive states plus an optional tap action.
 */
package com.mirivan.api.model.component

import com.mirivan.api.model.component.custom.ComponentType
import com.mirivan.api.model.component.custom.Corner
import com.mirivan.api.model.component.custom.UserAction
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Non-null String and Any fields have no default, so the generated adapter rejects JSON that omits
 * them or sets them to null; each Any field keeps whatever JSON value arrives, so a plain number
 * such as 12 comes back as a Double.
 */
@JsonClass(generateAdapter = true)
data class SegmentPickerItemComponent(
    @Json(name = "id") val id: String,
    @Json(name = "text") val text: String,
    @Json(name = "activeFontName") val activeFontName: String?,
    @Json(name = "activeFontSize") val activeFontSize: Any,
    @Json(name = "activeFillColor") val activeFillColor: String,
    @Json(name = "activeFontColor") val activeFontColor: String?,
    @Json(name = "inactiveFontName") val inactiveFontName: String?,
    @Json(name = "inactiveFontSize") val inactiveFontSize: Any,
    @Json(name = "activeBorderColor") val activeBorderColor: String,
    @Json(name = "activeBorderWidth") val activeBorderWidth: Any,
    @Json(name = "inactiveFontColor") val inactiveFontColor: String?,
    @Json(name = "activeBorderRadius") val activeBorderRadius: Any,
    @Json(name = "activeRoundBorders") val activeRoundBorders: List<Corner>?,
    @Json(name = "inactiveBorderColor") val inactiveBorderColor: String?,
    @Json(name = "inactiveBorderWidth") val inactiveBorderWidth: Any,
    @Json(name = "inactiveBorderRadius") val inactiveBorderRadius: Any,
    @Json(name = "onTap") val onTap: UserAction? = null,
) : BasePaywallComponent(ComponentType.SEGMENT_PICKER_ITEM) {
    /**
     * The copy is shallow, so activeRoundBorders and onTap are shared with the original.
     */
    override fun uCopy(): BasePaywallComponent = this.copy()

}
