package com.mirivan.paywall.component.utils

import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import com.mirivan.api.model.component.BasePaywallComponent
import com.mirivan.paywall.component.ComposeGroupHelper
import com.mirivan.paywall.component.ConditionalModifiers

/**
 * Builds all of a component's size rules in one pass. It reads width, height and their limits from
 * the component, with the screen size available for percent values.
 */
class ComposedSizeModifier(
    val component: BasePaywallComponent,
    val allowGrowWidth: Boolean,
    val blockGrowHeight: Boolean,
    val scale: Float,
    val roundToDp: Boolean,
    val allowFit: Boolean,
    val fillEnabled: Boolean,
) : Function3<Modifier, Composer, Int, Modifier> {
    @OptIn(InternalComposeApi::class)
    override operator fun invoke(
        modifier: Modifier,
        composer: Composer,
        changed: Int,
    ): Modifier {
        // This group uses the composed key, not the conditional key of the nested modifiers. It is
        // closed by endReplaceableGroup before returning.
        val dirty = ComposeGroupHelper.startGroupWithValue(
            changed,
            modifier,
            "\$this\$composed",
            composer,
            -1396409236,
        )
        if (isTraceInProgress()) {
            traceEventStart(
                -1396409236,
                dirty,
                -1,
                "com.mirivan.paywall.component.utils.setWidthAndHeight.<anonymous> (UIUtils.kt:296)",
            )
        }
        // Each dimension is read once, so every null check and the modifier it guards see the same
        // value.
        val height = component.height
        val width = component.width
        val minWidth = component.minWidth
        val maxWidth = component.maxWidth
        val minHeight = component.minHeight
        val maxHeight = component.maxHeight
        // Screen size in dp from the current configuration.
        val localConfig = composer.consume(LocalConfiguration)
        val screenWidth = localConfig.screenWidthDp.toFloat()
        val screenHeight = localConfig.screenHeightDp.toFloat()

        // The innermost conditional is applied first, so the chain runs minWidth, maxWidth,
        // minHeight, maxHeight, height, width, then the two fills. Each != null check keeps absent
        // values out of the size modifiers. Width is filled only with no explicit width and either
        // allowGrowWidth or grow set. Height is filled only with no explicit height, grow set and
        // blockGrowHeight false. Because of grow == true, a null grow counts as false.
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
                                        WidthAndHeightModifier(
                                            minWidth,
                                            scale,
                                            roundToDp,
                                            screenWidth,
                                        ),
                                    ),
                                    maxWidth != null,
                                    null,
                                    SizeModifier(
                                        maxWidth,
                                        scale,
                                        roundToDp,
                                        screenWidth,
                                    ),
                                ),
                                minHeight != null,
                                null,
                                MinHeightModifier(
                                    minHeight,
                                    scale,
                                    roundToDp,
                                    screenHeight,
                                ),
                            ),
                            maxHeight != null,
                            null,
                            MaxHeightModifier(
                                maxHeight,
                                scale,
                                roundToDp,
                                screenHeight,
                            ),
                        ),
                        height != null,
                        null,
                        HeightModifier(
                            height,
                            allowFit,
                            width,
                            scale,
                            roundToDp,
                            fillEnabled,
                            component,
                        ),
                    ),
                    width != null,
                    null,
                    WidthModifier(
                        width,
                        scale,
                        roundToDp,
                        component,
                    ),
                ),
                width == null && (allowGrowWidth || component.grow == true),
                null,
                FillMaxWidthModifier.instance,
            ),
            height == null && component.grow == true && !blockGrowHeight,
            null,
            FillMaxHeightIfGrowModifier.instance,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
        composer.endReplaceableGroup()
        return result
    }
}
