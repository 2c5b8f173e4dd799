/*
 * Sets the loading flag to false once the paywall state has a template; otherwise it leaves the
 * flag unchanged.
 */
package com.mirivan.paywall.component

import androidx.compose.runtime.MutableState

internal class ClearLoaderOnTemplate(val state: ComponentPaywallState, val loadingState: MutableState<Boolean>) {
    fun clear() {
        if (state.paywall?.template != null) {
            loadingState.value = false
        }
    }
}
