/*
 * Sets a Modifier's width from the text component's fixedWidth, converted by toDpFromInteger with
 * the enabled flag, as a composable Modifier-extension object that TextWidthAndHeightModifier
 * chains.
 */
package com.mirivan.paywall.component.utils

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.mirivan.api.model.component.TextComponent

class SetTextWidthModifier(
    private val textComponent: TextComponent,
    private val enabled: Boolean
) :
    @Composable
    Modifier.() -> Modifier {

    @Composable
    override operator fun invoke(modifier: Modifier): Modifier = modifier
        .width(toDpFromInteger(textComponent.fixedWidth, enabled = enabled))
}
