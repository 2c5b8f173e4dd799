/*
 * Wraps a carousel's list of string-keyed maps, which is read from the JSON key carouselName into
 * the property slides.
 */
package com.mirivan.api.model.paywall

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Slide(
  @Json(name = "carouselName")
  val slides: List<Map<String, Any>>?,
) {
  override fun toString(): String = buildString(27) {
    append("Slide").append('(')
    append("slides=").append(this@Slide.slides)
    append(')')
  }
}
