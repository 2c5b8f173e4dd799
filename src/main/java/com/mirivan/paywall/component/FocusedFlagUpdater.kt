/*
 * Writes isFocused from every focus event into a shared Boolean state, so readers of that state
 * recompose when it flips.
 */
package com.mirivan.paywall.component

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class FocusedFlagUpdater(private val focused: MutableState<Boolean>) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        this.focused.value = state.isFocused
    }
}
