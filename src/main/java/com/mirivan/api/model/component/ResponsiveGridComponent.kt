/*
 * Describes a paywall grid component that Moshi reads from and writes to JSON, holding child
 * components, spacing and loop settings, with every field except components defaulting to null
 * when absent from the JSON.
 */
package com.mirivan.api.model.component

import com.mirivan.Nami
import com.mirivan.api.model.component.custom.ComponentType
import com.mirivan.api.model.component.custom.LoopSourceConditions
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi

@JsonClass(generateAdapter = true)
data class ResponsiveGridComponent(
    @Json(name = "components") val components: List<BasePaywallComponent>?,
    @Json(name = "loopSource") val loopSource: String? = null,
    @Json(name = "spacing") val spacing: Int? = null,
    @Json(name = "loopVariable") val loopVariable: String? = null,
    @Json(name = "loopSourceConditions") var loopSourceConditions: List<LoopSourceConditions>? = null,
) : BasePaywallComponent(ComponentType.RESPONSIVE_GRID){
    override fun uCopy(): BasePaywallComponent {
        // Deep copy through a JSON round trip
        val moshiNow = (Nami.refs.moshi.value as Moshi).adapter(ResponsiveGridComponent::class.java).nullSafe().lenient()
        // Serializing the whole object, nested components and conditions included, lets parsing
        // build fresh lists, so the result shares no list with this instance.
        val json = moshiNow.toJson(this)
        return moshiNow.fromJson(json) as BasePaywallComponent
    }

    /**
     * Prints all five JSON properties by name; the component type held by the base class is left
     * out.
     */
    override fun toString(): String = "ResponsiveGridComponent(" +
            "components=$components, loopSource=$loopSource, spacing=$spacing, loopVariable=$loopVariable, loopSourceConditions=" +
            "$loopSourceConditions" +
            ")"
}
