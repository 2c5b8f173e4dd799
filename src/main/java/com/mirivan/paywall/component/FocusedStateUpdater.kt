/*
 * Focus callback that copies FocusState.isFocused into focusedState, so the value is true only
 * while this node itself has focus.
 */
package com.mirivan.paywall.component

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

/**
 * Tracks focus state
 */
internal class FocusedStateUpdater(
    private val focusedState: MutableState<Boolean>
) : (FocusState) -> Unit {

    override fun invoke(focusState: FocusState) {
        focusedState.value = focusState.isFocused
    }
}
