/*
 * Lets a component take its content height, and because unbounded is true, incoming height limits
 * are ignored. Under the fillEnabled condition it then passes the component to
 * ComponentSizeModifier, with wrapEnabled as that class's fillEnabled.
 */
package com.mirivan.paywall.component.utils

import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.mirivan.api.model.component.BasePaywallComponent
import com.mirivan.paywall.component.ConditionalModifiers

class WrapContentHeightModifier(val fillEnabled: Boolean, val wrapEnabled: Boolean, val component: BasePaywallComponent) : @Composable (Modifier) -> Modifier {
    @Composable
    override operator fun invoke(modifier: Modifier): Modifier {
        // HeightModifier supplies roundToDp as wrapEnabled, so that flag becomes
        // ComponentSizeModifier's fillEnabled.
        val result = ConditionalModifiers.conditional(
            modifier.wrapContentHeight(unbounded = true),
            fillEnabled,
            null,
            { ComponentSizeModifier(
                component,
                wrapEnabled,
            )(this) },
        )
        return result
    }
}
