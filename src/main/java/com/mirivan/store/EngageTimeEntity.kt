/*
 * A Room row in the engage_times table for one engagement span, from its start event to its end
 * event, tagged with a metric name, developer labels and screen name.
 */
package com.mirivan.store

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * With autoGenerate, an id of 0 counts as unset, so Room assigns a new id on insert.
 */
@Entity(tableName = "engage_times")
data class EngageTimeEntity(
    @JvmField @ColumnInfo(name = "start_time") val startTime: EngageEvent.Start,
    @JvmField @ColumnInfo(name = "end_time") val endTime: EngageEvent.End,
    @JvmField @ColumnInfo(name = "metric_name") val metricName: String,
    @JvmField @ColumnInfo(name = "developer_labels") val developerLabels: String,
    @JvmField @ColumnInfo(name = "screen_name") val screenName: String,
    @JvmField @PrimaryKey(autoGenerate = true) val id: Int
) {
    /**
     * Declared outside the constructor so it can be set after the row is built; it stays 0 until
     * assigned.
     */
    @JvmField
    @ColumnInfo
    var volume: Long = 0L
}
