package com.mirivan.api.model

/**
 * A null config or null capability list yields false, never an exception.
 */
fun configHasCapability(config: AppConfig?, capability: Capability): Boolean =
    config?.capabilities?.contains(capability.capability) ?: false
