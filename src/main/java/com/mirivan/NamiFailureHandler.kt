/*
 * Callback contract that receives a typed NamiError when an operation fails.
 */
package com.mirivan

/**
 * @suppress
 */

fun interface NamiFailureHandler<T : NamiError> {
    operator fun invoke(error: T): Unit
}
