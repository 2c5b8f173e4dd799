/*
 * Adds drop-shadow padding to a modifier chain only when a shadow style key is present, and passes
 * the chain to DropShadowPaddingModifier as the receiver.
 */
package com.mirivan.paywall.component.utils

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.mirivan.paywall.component.conditional

class DropShadowPaddingComposed(
    private val shadowStyleKey: String?
) {

    @Composable
    operator fun invoke(modifier:Modifier): Modifier {
        return modifier.conditional(
            condition =  shadowStyleKey != null,
            ifFalse =  null,
            ifTrue =  {
                DropShadowPaddingModifier(
                    shadowStyleKey = shadowStyleKey,
                ).invoke(this)
            }
        )
    }
}
