/*
 * Stateless () -> Unit object; calling it has no effect and returns Unit.
 */
package com.mirivan.paywall.component

internal object NoOpCallbackB : () -> Unit {
    override fun invoke() = Unit
}
