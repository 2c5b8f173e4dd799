/*
 * Copies each FocusState's isFocused into a Boolean Compose state, so its readers recompose on
 * focus gain or loss.
 */
package com.mirivan.paywall.component

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class FocusChangeRecorder(private val focused: MutableState<Boolean>) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        this.focused.value = state.isFocused
    }
}
