/*
 * Builds a string in a StringBuilder sized to capacity up front, so the buffer does not need to
 * grow while the output fits.
 */
package com.mirivan.api.model

inline fun buildString(capacity: Int, crossinline builderAction: StringBuilder.() -> Unit): String {
  return StringBuilder(capacity).apply(builderAction).toString()
}
