/*
 * Reports whether the template's non-null capabilities list contains capability.capability.
 */
package com.mirivan.api.model

fun Template.hasCapability(capability: Capability): Boolean =
    this.capabilities.contains(capability.capability)
