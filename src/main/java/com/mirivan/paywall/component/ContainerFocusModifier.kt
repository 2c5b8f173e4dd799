/*
 * Keeps a Boolean state in step with whether the modified node holds focus, by attaching a
 * FocusedValueListener through onFocusChanged.
 */
package com.mirivan.paywall.component

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged

internal class ContainerFocusModifier(
    private val focusState: MutableState<Boolean>,
) : @Composable (Modifier) -> Modifier {
    @Composable
    override fun invoke(modifier: Modifier): Modifier {
        // Remembered per state object, so recompositions hand onFocusChanged the same listener
        // until a different state is supplied.
        val listener = remember(focusState) { FocusedValueListener(focusState) }
        return modifier.onFocusChanged(listener)
    }
}
