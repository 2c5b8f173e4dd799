/*
 * Turns a parsed border color and the component's focus state into one border modifier. A Color is
 * drawn either edge by edge through BorderModifierLambda or as a full border along shape. A Brush
 * is drawn either edge by edge through CustomBorderModifier or as a full border. The edge list is
 * borders when unfocused and focusedBorders when focused; with no list for the current state, the
 * whole outline is drawn. Any other color value yields the fallback modifier.
 */
package com.mirivan.paywall.component.utils

import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

import com.mirivan.api.model.component.BasePaywallComponent

/**
 * borderRadius is only used by the edge-by-edge paths, and shape is only used by the full-border
 * paths, so the two should describe the same rounding.
 */
internal class ConditionalBorderModifier(
    private val colorRef: Any?,
    private val component: BasePaywallComponent,
    private val focused: Boolean,
    private val borderWidthRef: Dp,
    private val borderRadius: Dp,
    private val shape: RoundedCornerShape,
    private val fallbackModifier: Modifier
) {
    /**
     * Example: colorRef is a Color, focused is false and borders is non-null, so the result is
     * modifier extended by a BorderModifierLambda over borders.
     */
    operator fun invoke(modifier: Modifier): Modifier {
            return when (colorRef) {
                is Color -> {
                    // Unfocused components use borders. When focused is true, this branch is
                    // skipped and focusedBorders is tried next.
                    if (component.borders != null && !focused) {
                        // composed builds the lambda at composition time, with this as the
                        // modifier it extends.
                        modifier.composed {
                            val modifierLambda = BorderModifierLambda(
                                borderWidthRef,
                                borderRadius,
                                component.borders!!,
                                colorRef
                            )
                            modifierLambda(this)
                        }
                    } else if (component.focusedBorders != null && focused) {
                        modifier.composed {
                            BorderModifierLambda(
                                borderWidthRef,
                                borderRadius,
                                component.focusedBorders!!,
                                colorRef
                            )(this)
                        }
                    } else {
                        // Neither edge list applies to this state, so a plain border runs around
                        // the whole rounded shape.
                        modifier.border(borderWidthRef, colorRef, shape)
                    }
                }
                is Brush, is LinearGradientBrush -> {
                    if (component.borders != null && !focused) {
                        // composed provides the composition that CustomBorderModifier's
                        // @Composable invoke needs, since it reads LocalDensity.
                        modifier.composed {
                            CustomBorderModifier(
                                borderWidthRef,
                                borderRadius,
                                component.borders!!,
                                colorRef as Brush
                            )(this)
                        }
                    } else if (focused && component.focusedBorders != null) {
                        modifier.composed {
                            CustomBorderModifier(
                                borderWidthRef,
                                borderRadius,
                                component.focusedBorders!!,
                                colorRef as Brush
                            )(this)
                        }
                    } else {
                        modifier.border(borderWidthRef, colorRef as Brush, shape)
                    }
                }
                else -> {
                    // The incoming modifier is dropped here and fallbackModifier is returned in
                    // its place, for example when colorRef is null.
                    fallbackModifier
                }
            }
    }
}
