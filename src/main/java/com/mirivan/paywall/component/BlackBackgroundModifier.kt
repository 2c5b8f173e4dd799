/*
 * Turns the modifier it receives into one that paints a solid black background, and wraps that
 * work in a replaceable Compose group.
 */
package com.mirivan.paywall.component

import androidx.compose.foundation.background
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

internal object BlackBackgroundModifier : Function3<Modifier, Composer, Int, Modifier> {
    override fun invoke(
        modifier: Modifier,
        composer: Composer,
        `$changed`: Int
    ): Modifier {
        // This group is closed by the matching endReplaceableGroup below before returning, which
        // keeps the composer's group stack balanced.
        composer.startReplaceableGroup(-1913426267);
        val result = modifier.background(Color.Black)
        composer.endReplaceableGroup();
        return result
    }
}
