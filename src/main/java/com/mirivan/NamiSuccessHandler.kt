/*
 * Callback contract with no arguments, invoked to signal success.
 */
package com.mirivan

/**
 * @suppress
 */

fun interface NamiSuccessHandler {
    operator fun invoke(): Unit
}
