/*
 * Logs, then runs SyncStartLambda for the owner on the IO dispatcher, suspending until it returns.
 */
package com.mirivan.internal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ConfigRefetchTask(private val owner: DeviceSync) {
    suspend fun run() {
        NamiLog.debug("Config re-fetching on resume!")
        withContext(Dispatchers.IO) { SyncStartLambda(owner).invoke() }
    }
}
