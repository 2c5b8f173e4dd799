package com.mirivan.store

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class EngageTimeEntity(
    @JvmField val startTime: EngageEvent.Start,
    @JvmField val endTime: EngageEvent.End,
    @JvmField val metricName: String,
    @JvmField val developerLabels: String,
    @JvmField val screenName: String,
    @JvmField @PrimaryKey(autoGenerate = true) val id: Int
) {
    /**
     * Stored as a column but left out of equals and hashCode.
     */
    @JvmField
    @ColumnInfo
    var volume: Long = 0L
}
