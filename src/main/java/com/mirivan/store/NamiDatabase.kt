package com.mirivan.store

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.withTransaction

/**
 * Changing any listed entity's columns needs a higher version, or Room rejects the stored schema.
 */
@Database(entities = [ImpressionEntity::class, ImpressionVolumeEntity::class, EngageTimeEntity::class, EngageTimeVolumeEntity::class], version = 3)
abstract class NamiDatabase : RoomDatabase() {
    abstract fun impressionVolumeDao(): ImpressionVolumeDao
    abstract fun engageTimeVolumeDao(): EngageTimeVolumeDao
    abstract fun engageTimeDao(): EngageTimeDao
    abstract fun impressionDao(): ImpressionDao
}

/** Stores an impression with its running volume, in one transaction. */
internal suspend fun NamiDatabase.insertImpression(impression: ImpressionEntity) =
    withTransaction { ImpressionVolumeSyncJob().run(this, impression) }

/** Stores an engage time with its running volume, in one transaction. */
internal suspend fun NamiDatabase.insertEngageTime(engageTime: EngageTimeEntity) =
    withTransaction { MetricSyncCoroutine(this, engageTime).sync() }
