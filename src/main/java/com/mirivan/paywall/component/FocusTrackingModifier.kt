/*
 * Inside composition, it appends an onFocusChanged listener to the given Modifier that records
 * focus into the supplied Boolean state.
 */
package com.mirivan.paywall.component

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged

private class FocusTrackingModifier(private val focused: MutableState<Boolean>) : @Composable (Modifier) -> Modifier {
    @Composable
    override fun invoke(modifier: Modifier): Modifier {
        // Keyed on focused, so one updater survives recompositions and a new one is built only for
        // a different state object.
        val listener = remember(focused) { FocusedFlagUpdater(focused) }
        return modifier.onFocusChanged(listener)
    }
}
