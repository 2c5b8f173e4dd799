package com.mirivan.store

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class ImpressionEntity(
    @JvmField val timestamp: Long,
    @JvmField val metricName: String,
    @JvmField val developerLabels: String,
    @JvmField val screenName: String,
    @JvmField @PrimaryKey(autoGenerate = true) val id: Int
) {
    /**
     * Set before insert by ImpressionVolumeSyncJob; left out of equals and hashCode.
     */
    @JvmField
    @ColumnInfo
    var volume: Long = 0L
}
