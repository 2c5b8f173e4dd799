/*
 * Describes a paywall button as JSON through Moshi's generated adapter: tap actions, optional
 * screen reader text, spacing and the child components drawn inside it. Its uCopy makes a deep
 * copy by sending the object through JSON and back.
 */
package com.mirivan.api.model.component

import com.mirivan.Nami
import com.mirivan.api.model.component.custom.ComponentType
import com.mirivan.api.model.component.custom.PaywallAction
import com.mirivan.api.model.component.custom.UserAction
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi

@JsonClass(generateAdapter = true)
data class ButtonComponent(
    @Json(name = "actionTap")
    val actionTap: PaywallAction?,

    @Json(name = "onTap")
    var onTap: UserAction?,

    @Json(name = "components")
    val components: List<BasePaywallComponent>,

    @Json(name = "screenreaderText")
    var screenreaderText: String?,

    @Json(name = "spacing")
    val spacing: Int? = null,

    ) : BasePaywallComponent(ComponentType.BUTTON) {
    override fun uCopy(): BasePaywallComponent {
        // Uses the Moshi held in Nami.refs.moshi, cast to Moshi. Each call builds a new adapter.
        val moshi = Nami.refs.moshi.value as Moshi
        val adapter = moshi.adapter(ButtonComponent::class.java).nullSafe().lenient()
        // Writing to a JSON string and reading it back creates new instances of the whole tree, so
        // the copy shares no nested components or actions with this button.
        val jsonString = adapter.toJson(this)
        return adapter.fromJson(jsonString) as BasePaywallComponent
    }
}
