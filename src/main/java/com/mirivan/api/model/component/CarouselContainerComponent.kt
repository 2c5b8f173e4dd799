/*
 * Describes a carousel of slides for a paywall as JSON through Moshi's generated adapter: its
 * slides, indicators, autoplay, padding, spacing and loop-source settings. Its uCopy returns a
 * shallow copy.
 */
package com.mirivan.api.model.component

import com.mirivan.api.model.component.custom.ComponentType
import com.mirivan.api.model.component.custom.LoopSourceConditions
import com.mirivan.api.model.component.custom.UserAction
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * With the generated adapter, a missing key for a property that has a default value takes that
 * default when parsed.
 */
@JsonClass(generateAdapter = true)
data class CarouselContainerComponent(

    @Json(name = "components")
    val components: List<BasePaywallComponent>?,

    @Json(name = "loopSource")
    val loopSource: String?,

    @Json(name = "indicatorColor")
    val indicatorColor: String?,

    @Json(name = "activeIndicatorColor")
    val activeIndicatorColor: String?,

    @Json(name = "autoplaySeconds")
    val autoplaySeconds: Double?,

    @Json(name = "autoplay")
    val autoplay: Boolean?,

    @Json(name = "loopSourceConditions")
    var loopSourceConditions: List<LoopSourceConditions>? = null,

    @Json(name = "previousSlidePadding")
    val previousSlidePadding: Double? = null,

    @Json(name = "nextSlidePadding")
    val nextSlidePadding: Double? = null,

    @Json(name = "inactiveSlideScale")
    val inactiveSlideScale: String? = null,

    @Json(name = "slideSpacing")
    val slideSpacing: Double? = null,

    @Json(name = "onChange")
    val onChange: UserAction? = null,

    @Json(name = "indicator")
    val indicator: BasePaywallComponent? = null,

    @Json(name = "activeIndicator")
    val activeIndicator: BasePaywallComponent? = null,

    @Json(name = "showIndicators")
    val showIndicators: Boolean? = null,

    ) : BasePaywallComponent(ComponentType.CAROUSEL_CONTAINER) {
    /**
     * copy() on a data class copies only the top-level fields, so the components list, the
     * indicators and the action are the same objects as in the original, unlike the JSON round
     * trip in ButtonComponent.
     */
    override fun uCopy(): BasePaywallComponent {
        return this.copy()
    }
}
