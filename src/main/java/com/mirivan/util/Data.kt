package com.mirivan.util

import com.mirivan.NamiError

/**
 * A result, or the error that stood in its way.
 */
sealed class Data<out T> {
    data class Success<T>(val result: T) : Data<T>()
    data class Failure(val error: NamiError) : Data<Nothing>()
}
