/*
 * A Moshi-mapped IMAGE paywall component holding a URL, an ImageFit cropping mode and an untyped
 * aspect ratio, all nullable and reassignable.
 */
package com.mirivan.api.model.component

import com.mirivan.api.model.component.custom.ComponentType
import com.mirivan.api.model.component.custom.ImageFit
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ImageComponent (
    @Json (name = "url")                    var url: String?,
    @Json (name = "imageCropping")          var imageCropping: ImageFit?,
    @Json (name = "aspectRatio")            var aspectRatio: Any?
) : BasePaywallComponent(ComponentType.IMAGE){
    /**
     * copy() is shallow, so aspectRatio still refers to the same object as in the source.
     */
    override fun uCopy(): BasePaywallComponent = copy()
}
