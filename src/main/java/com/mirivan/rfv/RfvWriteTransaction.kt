/*
 * Runs an ImpressionVolumeSyncJob for the given entries inside one Room transaction on the
 * repository's database, and suspends until that transaction ends.
 */
package com.mirivan.rfv

import androidx.room.withTransaction
import com.mirivan.store.ImpressionEntity
import com.mirivan.store.ImpressionVolumeSyncJob

internal class RfvWriteTransaction(
    private val repository: EngagementTracker,
    private val entries: ImpressionEntity
) {
    suspend fun write() {
        val database = repository.db
        database.withTransaction(ImpressionVolumeSyncJob(database, entries))
    }

}
