package com.mirivan.paywall.component

import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged

/**
 * Focus changed modifier factory.
 * Creates a modifier that tracks focus changes.
 */
internal class FocusChangedModifierFactory(
    private val focusedState: MutableState<Boolean>
) : (Modifier) -> Modifier {

    override fun invoke(modifier: Modifier): Modifier {
        // Appends focus tracking after the existing modifiers and creates a fresh updater each
        // time.
        return modifier.onFocusChanged(FocusStateUpdater(focusedState))
    }
}
