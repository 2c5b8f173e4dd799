package com.mirivan.paywall.component

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

/**
 * Focus state updater.
 * Updates the focused state based on focus changes.
 */
internal class FocusStateUpdater(
    private val focusedState: MutableState<Boolean>
) : (FocusState) -> Unit {

    override fun invoke(focusState: FocusState) {
        // isFocused is true only when this node itself holds focus, not one of its children.
        focusedState.value = focusState.isFocused
    }
}
