/*
 * Singleton do-nothing callback; the collapsible container's default onClose.
 */
package com.mirivan.paywall.component.components

internal class NoOpAction private constructor() : () -> Unit {
    companion object {
        val instance: NoOpAction = NoOpAction()
    }

    override fun invoke() {}
}
