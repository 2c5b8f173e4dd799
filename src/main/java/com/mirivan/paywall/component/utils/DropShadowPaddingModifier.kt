/*
 * Reserves room for a parsed drop shadow by padding the content by the shadow's offsets. A null
 * key or an unparsable shadow returns the modifier unchanged.
 */
package com.mirivan.paywall.component.utils

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.math.abs

class DropShadowPaddingModifier(
    private val shadowStyleKey: String?
) {

    @Composable
    operator fun invoke(modifier: Modifier): Modifier {
        var dropShadowPadding = modifier

        shadowStyleKey?.let { styleKey ->
            CssColorParser.parseTextShadow(styleKey)?.let { shadow ->
                dropShadowPadding = dropShadowPadding.padding(
                    horizontal = abs(shadow.offsetX).dp,
                    vertical = abs(shadow.offsetY).dp,
                )
            }
        }
        return dropShadowPadding
    }
}
