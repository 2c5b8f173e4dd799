/*
 * Holds one shared empty callback that does nothing when invoked.
 */
package com.mirivan.paywall.component

internal object NoOpCallback {
    val instance: () -> Unit = {}
}
