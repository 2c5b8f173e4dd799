/*
 * Models a screen transition as either a start, which carries the screen name, or an end; both
 * carry developer labels.
 */
package com.mirivan.rfv

internal sealed class ScreenTransition {

    abstract val developerLabels: List<String>

    data class Start(
        val screenName: String,
        override val developerLabels: List<String>
    ) : ScreenTransition()

    data class End(
        override val developerLabels: List<String>
    ) : ScreenTransition()
}
