/*
 * Shared no-op callback: a singleton function object whose invoke returns Unit.
 */
package com.mirivan.paywall.component

internal object NoOpCallbackC : () -> Unit {
    override fun invoke() = Unit
}
