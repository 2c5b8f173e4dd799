/*
 * Describes a paywall video element that Moshi reads through a generated adapter. id, title, url,
 * imageCropping and aspectRatio have no defaults, while the four playback flags and fallbackImage
 * fall back to null when their keys are absent.
 */
package com.mirivan.api.model.component

import com.mirivan.api.model.component.custom.ComponentType
import com.mirivan.api.model.component.custom.ImageFit
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VideoComponent(
    val id: String,
    val title: String,
    @Json(name = "url")
    var url: String,
    @Json(name = "imageCropping")
    var imageCropping: ImageFit?,
    @Json(name = "aspectRatio")
    var aspectRatio: Any?,
    @Json(name = "mute")
    val mute: Boolean? = null,
    @Json(name = "loopVideo")
    val loopVideo: Boolean? = null,
    @Json(name = "controlsType")
    val controlsType: String? = null,
    @Json(name = "autoplayVideo")
    val autoplayVideo: Boolean? = null,
    @Json(name = "fallbackImage")
    val fallbackImage: String? = null,

    ) : BasePaywallComponent(ComponentType.VIDEO) {

    override fun uCopy(): BasePaywallComponent {
        // copy() with no arguments copies only the constructor fields, so imageCropping and
        // aspectRatio still point at the same objects.
        return copy()
    }
}
