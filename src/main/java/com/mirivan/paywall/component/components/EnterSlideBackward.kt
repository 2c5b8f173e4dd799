/*
 * Builds the enter animation for going back: over 300 ms the content slides in from the left with
 * fast-out-slow-in easing while scaling up, and + runs both at once. The back stack entry is not
 * read.
 */
package com.mirivan.paywall.component.components

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.navigation.NavBackStackEntry

class EnterSlideBackward : (NavBackStackEntry) -> EnterTransition {
    override fun invoke(entry: NavBackStackEntry): EnterTransition {
        return slideInHorizontally(
            animationSpec = tween(
                durationMillis = 300,
                easing = FastOutSlowInEasing
            ),
            initialOffsetX = EnterOffsetNegation,
        ) + scaleIn(
            animationSpec = tween(
                durationMillis = 300,
            )
        )
    }
}
