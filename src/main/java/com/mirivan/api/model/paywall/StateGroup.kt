/*
 * Holds a group's id, display name and ref, all optional, and lets internal code read one of them
 * by property name through Kotlin reflection.
 */
package com.mirivan.api.model.paywall

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import kotlin.reflect.KProperty
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible

@JsonClass(generateAdapter = true)
data class StateGroup(
  @Json(name = "id")
  val id: String?,
  @Json(name = "displayName")
  val displayName: String?,
  @Json(name = "ref")
  val ref: String?
) {
  override fun toString(): String = buildString(34) {
    append("StateGroup").append('(')
    append("id=").append(this@StateGroup.id).append(',').append(' ')
    append("displayName=").append(this@StateGroup.displayName).append(',').append(' ')
    append("ref=").append(this@StateGroup.ref)
    append(')')
  }

  // Returns the named property's value ("" when it is null), or null when no such property exists.
  internal fun getVariableValue(variableName: String): Any? {
    var value: Any? = null

    // This matches the Kotlin property name, which here equals the JSON name, so "ref" finds ref
    // and "foo" finds nothing.
    val v = StateGroup::class.memberProperties.firstOrNull { it.name == variableName }
    if (v is KProperty<*>) {
      v.isAccessible = true
      // For example, with displayName null, getVariableValue("displayName") returns "" instead of
      // null.
      value = v.get(this) ?: ""
    }

    return value
  }
}
