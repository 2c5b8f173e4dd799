/*
 * Returns its input unchanged, serving as EnterSlideForward's start offset.
 */
package com.mirivan.paywall.component.components

object IntValueMapper : (Int) -> Int {
    override fun invoke(direction: Int) = direction.toInt()
}
