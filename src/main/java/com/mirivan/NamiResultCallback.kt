/*
 * Callback contract that delivers a single result value of type T.
 */
package com.mirivan

/**
 * @suppress
 */
fun interface NamiResultCallback<T> {
    operator fun invoke(result: T)
}
