/*
 * Sets the component's drawing order among siblings of the same parent from its zIndex, with an
 * unset value defaulting as noted below.
 */
package com.mirivan.paywall.component.utils

import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex

import com.mirivan.api.model.component.BasePaywallComponent

internal class ZIndexModifier(
    private val component: BasePaywallComponent
) {
    operator fun invoke(modifier: Modifier): Modifier {
        val zIndex = (component.zIndex ?: Float.MAX_VALUE) //maxValue draws it at the top if null
        return modifier.zIndex(zIndex)
    }
}
