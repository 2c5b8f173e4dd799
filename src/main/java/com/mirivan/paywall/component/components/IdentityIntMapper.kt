/*
 * Returns its input unchanged, serving as ExitSlideBackward's target offset.
 */
package com.mirivan.paywall.component.components

object IdentityIntMapper : (Int) -> Int {
    override fun invoke(current: Int) = current.toInt()
}
