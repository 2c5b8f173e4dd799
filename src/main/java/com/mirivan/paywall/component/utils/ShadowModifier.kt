/*
 * Parses the shadow style key with CssColorParser.parseTextShadow and draws the result behind the
 * content with ShadowDrawer. A null key or a failed parse returns the modifier unchanged.
 */
package com.mirivan.paywall.component.utils

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.unit.dp
import com.mirivan.paywall.component.utils.modifiers.ShadowDrawer

/**
 * Draws the shadow described by [shadowStyleKey] behind the content, spread by [elevation].
 */
class ShadowModifier(
    private val shadowStyleKey: String?,
    private val elevation: Float
) {

    @Composable
    operator fun invoke(modifier: Modifier): Modifier {
        var dropShadowModifier = modifier

        shadowStyleKey?.let { styleKey ->
            CssColorParser.parseTextShadow(styleKey)?.let { shadow ->
                dropShadowModifier = dropShadowModifier.drawBehind(
                    ShadowDrawer(
                        color = shadow.color,
                        alpha = shadow.alpha,
                        blurRadius = shadow.blurRadius.dp,
                        offsetX = shadow.offsetX.dp,
                        offsetY = shadow.offsetY.dp,
                        spread = elevation
                    )
                )
            }
        }
        return dropShadowModifier
    }
}
