/*
 * Describes a collapsible paywall container as JSON: an id, its child components and the optional
 * headers for its open, closed and collapsed states.
 */
package com.mirivan.api.model.component

import com.mirivan.api.model.component.custom.ComponentType
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class CollapsibleContainerComponent(
    @Json(name = "id")
    val id: String,

    @Json(name = "components")
    val components: List<BasePaywallComponent>,

    @Json(name = "headerOpen")
    val headerOpen: BasePaywallComponent?,

    @Json(name = "headerClosed")
    val headerClosed: BasePaywallComponent?,

    @Json(name = "collapseHeader")
    val collapseHeader: BasePaywallComponent?,
) : BasePaywallComponent(ComponentType.COLLAPSIBLE_CONTAINER) {
    /**
     * Not a data class, so there is no copy(): it returns the same instance, and every holder sees
     * any change made to its nested objects.
     */
    override fun uCopy(): BasePaywallComponent {
        return this
    }
}
