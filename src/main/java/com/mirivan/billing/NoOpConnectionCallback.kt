/*
 * Connection callback that ignores its success flag, attempt count and response code, for
 * reconnects whose results need no reporting.
 */
package com.mirivan.billing

object NoOpConnectionCallback : (Boolean, Int, Int) -> Unit {
    override fun invoke(p1: Boolean, p2: Int, p3: Int) = Unit
}
