package com.mirivan.paywall.component.utils

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.mirivan.api.model.component.BasePaywallComponent

/**
 * Hands the modifier to UiUtils.setPadding together with the component and fillEnabled.
 */
class ComponentSizeModifier(
    val component: BasePaywallComponent,
    val fillEnabled: Boolean,
) : @Composable (Modifier) -> Modifier {
    @Composable
    override operator fun invoke(modifier: Modifier): Modifier {
        val result = UiUtils.setPadding(modifier, fillEnabled, component)
        return result
    }
}
