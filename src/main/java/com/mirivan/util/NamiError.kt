package com.mirivan.util

/**
 * An error handed to the app, with its message.
 */
data class NamiError(val message: String?) : com.mirivan.NamiError
