package com.mirivan.store

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class EngageTimeEntity(
    val startTime: EngageEvent.Start,
    val endTime: EngageEvent.End,
    val metricName: String,
    val developerLabels: String,
    val screenName: String,
    @PrimaryKey(autoGenerate = true) val id: Int
) {
    /**
     * Stored as a column but left out of equals and hashCode.
     */
    @ColumnInfo
    var hashCache: Long = 0L
}
