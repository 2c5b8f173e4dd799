package com.briridor.common.internal.interfaces

/**
 * Told when the common components have started.
 */
interface CommonStartupObserver {
    fun startupComplete()
}
