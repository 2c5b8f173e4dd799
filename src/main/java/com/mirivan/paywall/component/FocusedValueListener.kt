/*
 * Copies each focus change into a Boolean state.
 */
package com.mirivan.paywall.component

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class FocusedValueListener(
    private val focusedState: MutableState<Boolean>,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        // isFocused is true only when this node itself holds focus, not when a child of it does.
        focusedState.value = focusState.isFocused
    }
}
