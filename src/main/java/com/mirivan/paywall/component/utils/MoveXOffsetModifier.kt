/*
 * Shifts a component horizontally by its moveX value, converted through resolveMoveValueDp using
 * the fractional flag and density. The vertical offset stays zero.
 */
package com.mirivan.paywall.component.utils

import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.mirivan.api.model.component.BasePaywallComponent

internal class MoveXOffsetModifier(
    private val component: BasePaywallComponent,
    private val fractional: Boolean,
    private val density: Float
) {

    @Composable
    operator fun invoke(modifier: Modifier): Modifier {
        return modifier.offset(
            x = resolveMoveValueDp(component.moveX, fractional, density),
            y = 0.dp
        )
    }
}
