package com.mirivan.store

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Changing any listed entity's columns needs a higher version, or Room rejects the stored schema.
 */
@Database(entities = [ImpressionEntity::class, ImpressionVolumeEntity::class, EngageTimeEntity::class, EngageTimeVolumeEntity::class], version = 3)
abstract class NamiDatabase : RoomDatabase() {
    abstract fun impressionVolumeDao(): ImpressionVolumeDao
    abstract fun engageTimeVolumeDao(): EngageTimeVolumeDao
    abstract fun engageTimeDao(): MetricsRecorder
    abstract fun impressionDao(): ImpressionDao
}
