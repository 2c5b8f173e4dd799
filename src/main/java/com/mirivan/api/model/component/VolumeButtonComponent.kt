/*
 * Models a volume toggle in a paywall, read by a Moshi-generated adapter. It holds one child
 * component list for the muted state and one for the sound-on state, an optional tap action for
 * each, and optional spacing. hashCode covers the same five fields, and uCopy uses the app-wide
 * Moshi instance.
 */
package com.mirivan.api.model.component

import com.mirivan.Nami
import com.mirivan.api.model.component.custom.ComponentType
import com.mirivan.api.model.component.custom.UserAction
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class VolumeButtonComponent(
    @Json(name = "volumeOnTap")
    val onVolumeTap: UserAction?,
    @Json(name = "mutedOnTap")
    val onMutedTap: UserAction?,
    @Json(name = "mutedComponents")
    val mutedComponents: List<BasePaywallComponent>,
    @Json(name = "volumeComponents")
    val volumeComponents: List<BasePaywallComponent>,
    @Json(name = "spacing")
    val spacing: Int? = null
):  BasePaywallComponent(ComponentType.VOLUME_BUTTON) {

    /**
     * Folds the fields together with factor 31, treating null as 0; for example, null actions,
     * empty lists and null spacing give 0, 0, 1, 32, then 992.
     */
    override fun hashCode(): Int {
        var result = onVolumeTap?.hashCode() ?: 0
        result = result * 31 + (onMutedTap?.hashCode() ?: 0)
        result = result * 31 + mutedComponents.hashCode()
        result = result * 31 + volumeComponents.hashCode()
        result = result * 31 + (spacing?.hashCode() ?: 0)

        return result
    }

    // Deep copy, including the nested component lists, via a JSON round trip.
    override fun uCopy(): BasePaywallComponent {
            val adapter =
                Nami.refs.moshi.value.adapter(VolumeButtonComponent::class.java)
                    .nullSafe().lenient()

            // Parsing the serialized text builds new lists rather than sharing this instance's
            // lists.
            return adapter.fromJson(adapter.toJson(this)) as BasePaywallComponent

    }
}
