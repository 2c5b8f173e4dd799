/*
 * Describes the layout and styling attributes that paywall components share, as properties Moshi
 * maps from JSON, and lets a component produce a variant with some of those attributes replaced
 * from a key-value map. overwrite asks the subclass for an instance through uCopy. For each map
 * entry it then finds a mutable property by case-insensitive name, converts the raw value in
 * handleSpecialKey and assigns it in setProperty through Kotlin reflection. Lookup misses and
 * setter failures are only logged, so the remaining entries are still applied.
 */
package com.mirivan.api.model.component

import com.mirivan.Nami
import com.mirivan.api.model.component.custom.AnchorPosition
import com.mirivan.api.model.component.custom.ComponentType
import com.mirivan.api.model.component.custom.ConditionAttribute
import com.mirivan.api.model.component.custom.ContentAlignment
import com.mirivan.api.model.component.custom.Corner
import com.mirivan.api.model.component.custom.Edge
import com.mirivan.api.model.component.custom.Orientation
import com.mirivan.api.model.component.custom.UserAction
import com.mirivan.internal.NamiLog
import com.squareup.moshi.Json
import kotlin.reflect.KMutableProperty
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.superclasses
import kotlin.reflect.jvm.isAccessible

/**
 * Every attribute except component is a nullable var that defaults to null, so a payload may omit
 * any of them and overwrite can later assign them through their setters.
 */
abstract class BasePaywallComponent(
    @Json(name = "component") val component: ComponentType,
    @Json(name = "context") var context: Map<String, Any?>? = null,
    @Json(name = "direction") var direction: Orientation? = null,
    @Json(name = "alignment") var alignment: ContentAlignment? = null,
    @Json(name = "verticalAlignment") var verticalAlignment: ContentAlignment? = null,
    @Json(name = "horizontalAlignment") var horizontalAlignment: ContentAlignment? = null,
    @Json(name = "position") var position: AnchorPosition? = null,
    @Json(name = "grow") var grow: Boolean? = null,
    @Json(name = "width") var width: Any? = null,
    @Json(name = "height") var height: Any? = null,
    @Json(name = "minWidth") var minWidth: Any? = null,
    @Json(name = "maxWidth") var maxWidth: Any? = null,
    @Json(name = "minHeight") var minHeight: Any? = null,
    @Json(name = "maxHeight") var maxHeight: Any? = null,
    @Json(name = "moveY") var moveY: Any? = null,
    @Json(name = "moveX") var moveX: Any? = null,
    @Json(name = "zIndex") var zIndex: Float? = null,
    @Json(name = "fillColor") var fillColor: String? = null,
    @Json(name = "topPadding") var topPadding: Any? = null,
    @Json(name = "bottomPadding") var bottomPadding: Double? = null,
    @Json(name = "leftPadding") var leftPadding: Double? = null,
    @Json(name = "rightPadding") var rightPadding: Double? = null,
    @Json(name = "topMargin") var topMargin: Any? = null,
    @Json(name = "bottomMargin") var bottomMargin: Double? = null,
    @Json(name = "leftMargin") var leftMargin: Double? = null,
    @Json(name = "rightMargin") var rightMargin: Double? = null,
    @Json(name = "borders") var borders: List<Edge>? = null,
    @Json(name = "focusedBorders") var focusedBorders: List<Edge>? = null,
    @Json(name = "borderWidth") var borderWidth: Any? = null,
    @Json(name = "borderColor") var borderColor: String? = null,
    @Json(name = "borderRadius") var borderRadius: Any? = null,
    @Json(name = "roundBorders") var roundBorders: List<Corner>? = null,
    @Json(name = "dropShadow") var dropShadow: String? = null,
    @Json(name = "conditionAttributes") var conditionAttributes: List<ConditionAttribute>? = null,
    @Json(name = "focusGroupId") var focusGroupId: String? = null,
    @Json(name = "focusedFillColor") var focusedFillColor: String? = null,
    @Json(name = "focusedBorderWidth") var focusedBorderWidth: Any? = null,
    @Json(name = "focusedBorderColor") var focusedBorderColor: String? = null,
    @Json(name = "focusedBorderRadius") var focusedBorderRadius: Any? = null,
    @Json(name = "hidden") var hidden: Boolean? = null,
    @Json(name = "overlayColor") var overlayColor: String? = null
) {
    // Returns the instance produced by uCopy with the matching entries applied; keys that match no
    // mutable property are only logged, and entries whose value is null or converts to null leave
    // the property as it was.
    fun overwrite(input: Map<String, Any?>): BasePaywallComponent {
        // When the subclass yields no instance, the receiver is returned unchanged and the input
        // map is ignored.
        val primaryConstructor = uCopy() ?: return this

        for ((key, u) in input) {
            // Names are compared ignoring case, so a key of WIDTH reaches the width property.
            val property = primaryConstructor::class.memberProperties.firstOrNull { p ->
                p.name.equals(key, true)
            }

            // The first direct supertype of the runtime class is searched as a second chance when
            // the class's own match is missing or read-only.
            val superClass = primaryConstructor::class.superclasses.first()
            val superProperty = superClass.memberProperties.firstOrNull { p ->
                p.name.equals(key, true)
            }

            // The converted value is what gets written; the raw value u is passed along only for
            // the error message.
            val converted = handleSpecialKey(key, u)
            when (property) {
                is KMutableProperty<*> -> setProperty(converted, key, u, primaryConstructor, property)
                else -> when (superProperty) {
                    is KMutableProperty<*> -> setProperty(converted, key, u, primaryConstructor, superProperty)
                    else -> NamiLog.debug("Overwrite property $key not found in class ${primaryConstructor::class.simpleName}")
                }
            }
        }

        return primaryConstructor
    }

    // Converts raw override values into the enum or model types the properties expect
    private fun handleSpecialKey(key: String, u: Any?): Any? {
        return when (key) {
            "alignment", "verticalAlignment", "horizontalAlignment" -> {
                (u as? String)?.let {
                    // Non-string values are dropped. An unrecognised string becomes UNSUPPORTED
                    // rather than being removed.
                    ContentAlignment.values().firstOrNull { direction -> direction.value == it }
                        ?: ContentAlignment.UNSUPPORTED
                }
            }
            "roundBorders" -> {
                (u as? List<*>)?.filterIsInstance<String>()?.map {
                    // A list of non-strings such as [3] becomes an empty list, which is still
                    // non-null and so replaces the existing corners.
                    Corner.values().firstOrNull { direction -> direction.value == it }
                        ?: Corner.UNSUPPORTED
                }
            }
            "onTap" -> {
                // The shared Moshi instance turns the raw map into a UserAction; nullSafe makes a
                // null value come back as null, which setProperty then skips.
                Nami.refs.moshi.value
                    .adapter(UserAction::class.java)
                    .nullSafe()
                    .lenient()
                    .fromJsonValue(u)
            }
            else -> u
        }
    }

    // Writes one converted value into the property found by overwrite, on the instance that
    // overwrite will return.
    private fun setProperty(
        converted: Any?,
        key: String,
        u: Any?,
        primaryConstructor: BasePaywallComponent,
        property: KMutableProperty<*>
    ) {
        try {
            // A null after conversion is never written, so an override cannot clear an attribute
            // back to null.
            if (converted != null) {
                // Lets the setter be called even when it is not public.
                property.isAccessible = true
                property.setter.call(primaryConstructor, converted)
            }
        } catch (e: Exception) {
            // A value of the wrong type, such as a String for bottomPadding, makes the reflective
            // call throw; it is logged here and the loop in overwrite moves on.
            NamiLog.error("Error setting property $property for key $key value $u with error $e")
        }
    }

    // Supplies the instance that overwrite mutates and returns; returning null turns overwrite
    // into a no-op for that subclass.
    abstract fun uCopy(): BasePaywallComponent?
}
