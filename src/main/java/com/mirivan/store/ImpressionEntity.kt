package com.mirivan.store

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class ImpressionEntity(
    val timestamp: Long,
    val metricName: String,
    val developerLabels: String,
    val screenName: String,
    @PrimaryKey(autoGenerate = true) val id: Int
) {
    /**
     * Set before insert by ImpressionVolumeSyncJob; left out of equals and hashCode.
     */
    @ColumnInfo
    var volume: Long = 0L
}
