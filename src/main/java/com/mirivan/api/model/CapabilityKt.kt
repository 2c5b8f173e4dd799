/*
 * Returns true only when the config and its capabilities list are non-null and the list includes
 * capability.capability.
 */
package com.mirivan.api.model

fun AppConfig?.configHasCapability(capability: Capability): Boolean =
    this?.capabilities?.contains(capability.capability) ?: false
