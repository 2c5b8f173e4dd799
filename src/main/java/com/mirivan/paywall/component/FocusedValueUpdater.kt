/*
 * Writes the focused flag from each focus event into a shared Boolean state.
 */
package com.mirivan.paywall.component

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class FocusedValueUpdater(private val focusedState: MutableState<Boolean>) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        // This is isFocused rather than hasFocus, so focus on a child reads as false.
        focusedState.value = focusState.isFocused
    }
}
