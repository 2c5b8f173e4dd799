/*
 * Holds the state a paywall starts from, read from JSON by Moshi's generated adapter. Parameters
 * without @Json use their Kotlin name as the key, and declared defaults apply when a key is
 * absent. activeSlide, openHeaderIds and orientation can still be changed after construction.
 */
package com.mirivan.api.model.paywall

import com.mirivan.event.ProductLoadEvent
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible

@JsonClass(generateAdapter = true)
data class InitialState(
    @Json(name = "slides") val slides: Map<String, Slide>?,
    @Json(name = "groups") val groups: List<StateGroup>?,
    @Json(name = "selectedProducts") val selectedProducts: Map<String, String>?,
    @Json(name = "currentGroupId") val currentGroupId: String?,
    @Json(name = "currentPage") val currentPage: String?,
    @Json(name = "loadingBackgroundColor") val loadingBackgroundColor: String? = null,
    @Json(name = "loadingIndicatorColor") val loadingIndicatorColor: String? = null,
    val darkMode: Boolean = false,
    val consumer: Map<String, String> = emptyMap(),
    val focusGroupId: String? = null,
    @Json(name = "termsAccepted") val termsAccepted: Any?,
    val productLoadEvent: ProductLoadEvent? = null,
    var activeSlide: Map<String, Any>? = null,
    @Json(name = "openHeaderIds") var openHeaderIds: Any? = null,
    var orientation: String = "portrait"
) {
    // reads the property with the given name by reflection; a null value reads as ""
    internal fun getValue(variableName: String): Any? =
        InitialState::class.memberProperties.find { it.name == variableName }?.run {
            // Lets non-public properties be read as well. Names are Kotlin property names rather
            // than JSON keys, and a name with no match makes the whole call return null.
            isAccessible = true
            get(this@InitialState) ?: ""
        }

    internal fun setActiveSlide(slide: Map<String, Any>) {
        this.activeSlide = slide
    }
}
