package com.mirivan.store

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Keyed by metric name alone, so there is one row per name.
 */
@Entity(tableName = "engage_times_volume")
internal data class EngageTimeVolumeEntity (
    @JvmField @PrimaryKey @ColumnInfo(name = "metric_name") val metricName: String,
    @JvmField @ColumnInfo(name = "developer_labels") val developerLabels: String,
    @JvmField @ColumnInfo(name = "volume") val volume: Long
)
