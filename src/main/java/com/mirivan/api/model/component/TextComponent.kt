/*
 * Moshi-mapped text component that carries the text and many optional styling fields, and is
 * tagged with the TEXT type. Its copy method differs from the ones in the other components in this
 * document. It serializes the component with the shared Moshi instance and then parses that JSON
 * back into a new object, so nested values are not shared with the original.
 */
package com.mirivan.api.model.component

import com.mirivan.Nami
import com.mirivan.api.model.component.custom.ComponentType
import com.squareup.moshi.Json
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi

@JsonClass(generateAdapter = true)
internal data class TextComponent(
    @Json(name = "text") var text: String,
    @Json(name = "fontSize") var fontSize: Any?,
    @Json(name = "fontName") var fontName: String?,
    @Json(name = "fontColor") var fontColor: String?,
    @Json(name = "focusedFontColor") var focusedFontColor: String?,
    @Json(name = "fontFamily") var fontFamily: String?,
    @Json(name = "fontWeight") var fontWeight: String?,
    @Json(name = "fontStyle") var fontStyle: String?,
    @Json(name = "strikethrough") var strikeThrough: Any?,
    @Json(name = "linkColor") var linkColor: String?,
    @Json(name = "fixedWidth") val fixedWidth: Int?,
    @Json(name = "fixedHeight") val fixedHeight: Int?,
    @Json(name = "dateTimeFormat")val dateTimeFormat: String?,
): BasePaywallComponent(component = ComponentType.TEXT) {
    override fun uCopy(): BasePaywallComponent {
        // Deep copy through a JSON round trip
        val moshi: Moshi = Nami.refs.moshi.value
        // nullSafe lets null pass through the adapter, and lenient accepts loosely formed JSON
        // when it is read back.
        val adapter: JsonAdapter<TextComponent> = moshi.adapter(TextComponent::class.java).nullSafe().lenient()

        // Fields typed Any? come back as Moshi's generic types, so a fontSize of 14 returns as the
        // Double 14.0.
        return adapter.fromJson(adapter.toJson(this)) as BasePaywallComponent
    }
}
