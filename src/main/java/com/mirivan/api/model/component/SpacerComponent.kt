package com.mirivan.api.model.component

import com.mirivan.api.model.component.custom.ComponentType

/**
 * Empty space between components; its size comes from the base fields.
 */
internal class SpacerComponent : BasePaywallComponent(component = ComponentType.SPACER) {
    override fun uCopy(): BasePaywallComponent = SpacerComponent()
}
