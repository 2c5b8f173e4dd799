/*
 * Builds one size modifier for a paywall component from its width, its height and their min and
 * max bounds, which it reads from BasePaywallComponent, and from the screen size in
 * LocalConfiguration. Eight nested ConditionalModifiers.conditional calls chain the steps in a
 * fixed order: min width, max width, min height, max height, exact height, exact width, and then
 * fill max width and fill max height when the component may grow. Each sizing step is tied to a
 * non-null check on its field. It hands the value to its own modifier class, which tests the
 * value's type.
 */
package com.mirivan.paywall.component.utils

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import com.mirivan.api.model.component.BasePaywallComponent
import com.mirivan.paywall.component.ConditionalModifiers

/**
 * scale and roundToDp go to each of the six sizing steps. allowFit and fillEnabled reach only
 * HeightModifier. allowGrowWidth and blockGrowHeight steer only the two fill steps.
 */
class ComposedSizeModifier(
    val component: BasePaywallComponent,
    val allowGrowWidth: Boolean,
    val blockGrowHeight: Boolean,
    val scale: Float,
    val roundToDp: Boolean,
    val allowFit: Boolean,
    val fillEnabled: Boolean,
) : @Composable (Modifier) -> Modifier {
    @Composable
    override operator fun invoke(modifier: Modifier): Modifier {
        // These fields are loosely typed. The shown sizing classes treat a Double as a size to
        // scale, treat a String as percent text or a keyword, and leave the modifier unchanged for
        // other types.
        val height = component.height
        val width = component.width
        val minWidth = component.minWidth
        val maxWidth = component.maxWidth
        val minHeight = component.minHeight
        val maxHeight = component.maxHeight
        // Screen size in dp from the current configuration.
        val localConfig = LocalConfiguration.current
        // The screen size is converted to Float because the percent steps multiply it by the
        // parsed percentage. Screen width feeds the min and max width steps, and screen height
        // feeds the min and max height steps.
        val screenWidth = localConfig.screenWidthDp.toFloat()
        val screenHeight = localConfig.screenHeightDp.toFloat()

        // The innermost call receives the incoming modifier, and each outer call wraps the result
        // of the one inside it, so min width is chained first and fill max height last. Compose
        // size modifiers respect the constraints set earlier in the chain, so the min and max
        // bounds clamp the exact height and width that follow. Example: with width 200.0 the
        // fill-width condition is false even when allowGrowWidth is set. With width null and grow
        // true it holds. Fill height also needs height null and blockGrowHeight false.
        val result = ConditionalModifiers.conditional(
            ConditionalModifiers.conditional(
                ConditionalModifiers.conditional(
                    ConditionalModifiers.conditional(
                        ConditionalModifiers.conditional(
                            ConditionalModifiers.conditional(
                                ConditionalModifiers.conditional(
                                    ConditionalModifiers.conditional(
                                        modifier,
                                        minWidth != null,
                                        null,
                                        { WidthAndHeightModifier(
                                            minWidth,
                                            scale,
                                            roundToDp,
                                            screenWidth,
                                        )(this) },
                                    ),
                                    maxWidth != null,
                                    null,
                                    { SizeModifier(
                                        maxWidth,
                                        scale,
                                        roundToDp,
                                        screenWidth,
                                    )(this) },
                                ),
                                minHeight != null,
                                null,
                                { MinHeightModifier(
                                    minHeight,
                                    scale,
                                    roundToDp,
                                    screenHeight,
                                )(this) },
                            ),
                            maxHeight != null,
                            null,
                            { MaxHeightModifier(
                                maxHeight,
                                scale,
                                roundToDp,
                                screenHeight,
                            )(this) },
                        ),
                        height != null,
                        null,
                        { HeightModifier(
                            height,
                            allowFit,
                            width,
                            scale,
                            roundToDp,
                            fillEnabled,
                            component,
                        )(this) },
                    ),
                    width != null,
                    null,
                    { WidthModifier(
                        width,
                        scale,
                        roundToDp,
                        component,
                    )(this) },
                ),
                width == null && (allowGrowWidth || component.grow == true),
                null,
                { FillMaxWidthModifier.instance(this) },
            ),
            height == null && component.grow == true && !blockGrowHeight,
            null,
            { FillMaxHeightIfGrowModifier.instance(this) },
        )
        return result
    }
}
