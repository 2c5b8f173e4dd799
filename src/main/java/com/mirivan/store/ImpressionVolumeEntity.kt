package com.mirivan.store

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * One row per metric name and developer labels, holding the latest impression volume.
 */
@Entity(tableName = "impressions_volume", primaryKeys = ["metric_name", "developer_labels"])
internal data class ImpressionVolumeEntity(
    @JvmField @ColumnInfo(name = "metric_name") val metricName: String,
    @JvmField @ColumnInfo(name = "developer_labels") val developerLabels: String,
    @JvmField val volume: Long,
)
