package com.mirivan.api.model.component

import com.mirivan.api.model.component.custom.ComponentType

/**
 * A component of a kind this SDK doesn't know; it renders nothing.
 */
internal class UnsupportedComponent : BasePaywallComponent(component = ComponentType.UNSUPPORTED) {
    override fun uCopy(): BasePaywallComponent = this
}
