package com.mirivan.internal

/**
 * The store platform a build runs on, by its code, and the name the server knows it by.
 */
internal object PlatformCodes {
    const val GOOGLE = 1
    const val AMAZON = 2

    fun nameFor(platformType: Int): String = if (platformType == AMAZON) "amazon" else "google"
}
