package com.mirivan.paywall.component

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged

/**
 * Composable factory that produces a Modifier.onFocusChanged using a rememberable listener.
 */
private class ReplaceableFocusModifier(private val focused: MutableState<Boolean>) : @Composable (Modifier) -> Modifier {
    @Composable
    override fun invoke(modifier: Modifier): Modifier {
        // Remembered per state object, so recomposition keeps the same listener instance rather
        // than allocating a new one each time.
        val listener = remember(focused) { FocusChangeRecorder(focused) }
        return modifier.onFocusChanged(listener)
    }
}
