package com.mirivan.api.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

/**
 * Resolve a JsonAdapter for the given Class<T> with no qualifier annotations, for the field [fieldName].
 *
 * @see [Moshi.adapter]
 */
inline fun <T> Moshi.moshiAdapter(type: Class<T>, fieldName: String): JsonAdapter<T> {
  // No qualifier annotations apply; fieldName only appears in error messages.
  return adapter(type, emptySet(), fieldName)
}
