/*
 * A Moshi-mapped PLAY_PAUSE_BUTTON paywall component with a tap action for each state and a child
 * list for each state. The JSON keys playingOnTap and pausedOnTap map to onPlayingTap and
 * onPausedTap. Both child lists are non-null, while spacing is optional. Its uCopy copies the
 * component by a JSON round trip through the shared Moshi instance.
 */
package com.mirivan.api.model.component

import com.mirivan.Nami
import com.mirivan.api.model.component.custom.ComponentType
import com.mirivan.api.model.component.custom.UserAction
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PlayPauseButtonComponent(
    @Json(name = "playingOnTap")        val onPlayingTap:           UserAction?,
    @Json(name = "pausedOnTap")         val onPausedTap:            UserAction?,
    @Json(name = "pausedComponents")    val pausedComponents:       List<BasePaywallComponent>,
    @Json(name = "playingComponents")   val playingComponents:      List<BasePaywallComponent>,
    @Json(name = "spacing")             val spacing:                Int? = null
) : BasePaywallComponent(ComponentType.PLAY_PAUSE_BUTTON) {
    // Deep copy through a JSON round trip
    override fun uCopy(): BasePaywallComponent {
        val subjectInstance = PlayPauseButtonComponent::class.java
        val moshi = Nami.refs.moshi.value
        // The adapter is built anew on each call. nullSafe passes null through, and lenient
        // relaxes the parse.
        val adapter = moshi.adapter(subjectInstance).nullSafe().lenient()
        // A null result from fromJson makes the non-null cast throw.
        return adapter.fromJson(adapter.toJson(this)) as BasePaywallComponent
    }
}
