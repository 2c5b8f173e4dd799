/*
 * Singleton () -> Unit whose invoke returns Unit and does nothing else.
 */
package com.mirivan.paywall.component

internal object NoOpCallbackA : () -> Unit {
    override fun invoke() = Unit
}
