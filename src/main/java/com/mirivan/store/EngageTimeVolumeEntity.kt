package com.mirivan.store

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * Keyed by metric name and developer labels, so there is one row per pair.
 */
@Entity(tableName = "engage_times_volume", primaryKeys = ["metric_name", "developer_labels"])
internal data class EngageTimeVolumeEntity (
    @JvmField @ColumnInfo(name = "metric_name") val metricName: String,
    @JvmField @ColumnInfo(name = "developer_labels") val developerLabels: String,
    @JvmField @ColumnInfo(name = "volume") val volume: Long
)
