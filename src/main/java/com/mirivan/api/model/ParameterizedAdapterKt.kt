package com.mirivan.api.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import java.lang.reflect.ParameterizedType

/**
 * Resolve a JsonAdapter for the given Type with no qualifier annotations, for the field [fieldName].
 *
 * @see [Moshi.adapter]
 */
inline fun <T> Moshi.parameterizedAdapter(type: ParameterizedType, fieldName: String): JsonAdapter<T> {
  // T is not checked against type; a mismatch surfaces only where values are used.
  return adapter(type, emptySet(), fieldName)
}
