/*
 * Builds a text component's sizing in one Modifier chain: applyTextModifiers runs first, then
 * three conditional steps. Each step passes conditional a test, null and one modifier object. The
 * first test checks fixedWidth and the second checks fixedHeight. The third checks that width and
 * fixedWidth are both null while fillFallback is set. Each step is called on the previous result,
 * so the chain order is the order the modifiers take effect.
 */
package com.mirivan.paywall.component.utils

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.mirivan.api.model.component.TextComponent
import com.mirivan.paywall.component.conditional

class TextWidthAndHeightModifier(
    private val textComponent: TextComponent,
    private val enabled: Boolean,
    private val fillFallback: Boolean
) : @Composable
Modifier.() -> Modifier {

    @Composable
    override operator fun invoke(modifier: Modifier): Modifier =

        modifier
            .applyTextModifiers(
                enabled = enabled,
                textComponent = textComponent
            )
            .conditional(
                textComponent.fixedWidth != null,
                null,
                SetTextWidthModifier(
                    textComponent = textComponent,
                    enabled = enabled
                )
            )
            .conditional(
                textComponent.fixedHeight != null,
                null,
                SetTextHeightModifier(
                    textComponent = textComponent,
                    enabled = enabled
                )
            )
            .conditional(
                textComponent.width == null && textComponent.fixedWidth == null && fillFallback,
                null,
                FillMaxWidthModifier2
            )
}
