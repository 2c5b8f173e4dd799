/*
 * Clears stored preferences if the saved API version differs from "v3", then starts the startup
 * load.
 */
package com.mirivan.internal

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class ApiVersionChecker(private val manager: DeviceSync) : () -> Unit {
    override fun invoke() {
        if ("v3" != manager.prefs.getApiVersion()) {
            NamiLog.debug("Api version mismatch found. Clearing app config")
            manager.prefs.clearCustomerAttributes()
            manager.prefs.clearAll()
        }
        // Fire-and-forget: invoke returns before the load finishes.
        GlobalScope.launch { StartupDataLoader(manager).run() }
    }
}
