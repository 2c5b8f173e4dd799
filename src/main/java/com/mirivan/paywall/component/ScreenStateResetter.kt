/*
 * Coroutine body that pushes a copy of the view model's current state back through update, with
 * every field left as it was.
 */
package com.mirivan.paywall.component

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

internal class ScreenStateResetter(private val `$activity`: ComponentPaywallBaseActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        with(ComponentPaywallBaseActivity.Companion.getViewModel(`$activity`)) {
            state.update { it.copy() }
        }
    }
}
