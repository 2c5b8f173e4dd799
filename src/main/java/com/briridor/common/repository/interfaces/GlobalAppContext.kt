package com.briridor.common.repository.interfaces

import android.content.Context

/**
 * Holds the application context for the components that are not handed one.
 */
class GlobalAppContext private constructor(private val context: Context) {

    fun get(): Context = context

    companion object {
        @Volatile private var holder: GlobalAppContext? = null

        /** Keeps the application context of [context] the first time; returns the holder. */
        @JvmStatic
        fun getInstance(context: Context): GlobalAppContext {
            holder?.let { return it }
            return synchronized(this) {
                holder ?: GlobalAppContext(context.applicationContext ?: context).also { holder = it }
            }
        }

        /** Throws IllegalStateException until a context has been given. */
        @JvmStatic
        fun getInstance(): GlobalAppContext {
            return holder ?: throw IllegalStateException("GlobalAppContext has no context yet")
        }
    }
}
