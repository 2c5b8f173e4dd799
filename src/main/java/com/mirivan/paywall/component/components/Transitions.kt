/*
 * Holds one instance of each navigation slide transition as a function-typed property. Each is
 * built once when the object is first accessed and then reused, so callers share the same
 * transition objects.
 */
package com.mirivan.paywall.component.components

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.navigation.NavBackStackEntry

object Transitions {
    const val DefaultValue = 0
    /**
     * The fully qualified names select the classes, because inside this object the bare names
     * refer to these properties.
     */
    val EnterSlideForward: (NavBackStackEntry) -> EnterTransition =
        com.mirivan.paywall.component.components.EnterSlideForward()
    val ExitSlideForward: (NavBackStackEntry) -> ExitTransition =
        com.mirivan.paywall.component.components.ExitSlideForward()
    val EnterSlideBackward: (NavBackStackEntry) -> EnterTransition =
        com.mirivan.paywall.component.components.EnterSlideBackward()
    val ExitSlideBackward: (NavBackStackEntry) -> ExitTransition =
        com.mirivan.paywall.component.components.ExitSlideBackward()
}
