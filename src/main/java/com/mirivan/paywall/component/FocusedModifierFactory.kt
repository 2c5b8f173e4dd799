/*
 * Modifier transform that appends an onFocusChanged callback, which writes each focus change into
 * focusedState through FocusedStateUpdater.
 */
package com.mirivan.paywall.component

import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged

/**
 * Modifier function for focus tracking
 */
internal class FocusedModifierFactory(
    private val focusedState: MutableState<Boolean>
) : (Modifier) -> Modifier {

    override fun invoke(modifier: Modifier): Modifier {
        return modifier.onFocusChanged(FocusedStateUpdater(focusedState))
    }
}
