/*
 * Returns the negated input, so a slide starts one width left.
 */
package com.mirivan.paywall.component.components

object EnterOffsetNegation : (Int) -> Int {
    override fun invoke(current: Int) = -current
}
