/*
 * Attaches a focus listener that copies the node's focused flag into a shared MutableState, so
 * composables reading that state recompose when focus arrives or leaves.
 */
package com.mirivan.paywall.component

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged

internal class ComponentFocusModifier(private val focusedState: MutableState<Boolean>) : @Composable (Modifier) -> Modifier {
    @Composable
    override fun invoke(modifier: Modifier): Modifier {
        // Keyed on the state, so the same updater is reused across recompositions and replaced
        // only when a different state object is passed in.
        val updater = remember(focusedState) { FocusedValueUpdater(focusedState) }
        return modifier.onFocusChanged(updater)
    }
}
