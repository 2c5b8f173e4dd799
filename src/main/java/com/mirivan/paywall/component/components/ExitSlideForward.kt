/*
 * Builds the exit animation for going forward: over 300 ms the content slides out to the left with
 * fast-out-linear-in easing while scaling down, and + runs both at once. The back stack entry is
 * not read.
 */
package com.mirivan.paywall.component.components

import androidx.compose.animation.ExitTransition
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.tween
import androidx.navigation.NavBackStackEntry

class ExitSlideForward : (NavBackStackEntry) -> ExitTransition {
    override fun invoke(entry: NavBackStackEntry): ExitTransition {
        return slideOutHorizontally(
            animationSpec = tween(
                durationMillis = 300,
                easing = FastOutLinearInEasing
            ),
            targetOffsetX = ExitOffsetNegation,
        ) + scaleOut(
            animationSpec = tween(
                durationMillis = 300,
            )
        )
    }
}
