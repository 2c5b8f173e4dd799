/*
 * A Moshi-mapped CONTAINER paywall component with optional children, spacing and a fill image. Its
 * uCopy writes the component to JSON with the shared Moshi instance and parses that JSON back into
 * a new object.
 */
package com.mirivan.api.model.component

import com.mirivan.Nami
import com.mirivan.api.model.component.custom.ComponentType
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ContainerComponent(
    @Json(name = "components")      val components: List<BasePaywallComponent>?,
    @Json(name = "spacing")         val spacing: Int?   = null,
    @Json(name = "fillImage")       val fillImage: String? = null
) : BasePaywallComponent(ComponentType.CONTAINER) {
    // Deep copy through a JSON round trip
    override fun uCopy(): BasePaywallComponent {
        val subjectInstance = ContainerComponent::class.java
        val moshi = Nami.refs.moshi.value
        // nullSafe passes null through instead of failing, and lenient relaxes syntax checks
        // during the parse.
        val adapter = moshi.adapter(subjectInstance).nullSafe().lenient()
        // If fromJson returns null, the cast to a non-null type throws.
        return adapter.fromJson(adapter.toJson(this)) as BasePaywallComponent
    }
}
