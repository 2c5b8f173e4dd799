/*
 * Returns the negated input, so an exit slide ends one width left.
 */
package com.mirivan.paywall.component.components

object ExitOffsetNegation : (Int) -> Int {
    override fun invoke(current: Int) = -current
}
