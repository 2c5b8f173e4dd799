package com.mirivan.store

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row per metric name, holding the latest impression volume.
 */
@Entity(tableName = "impressions_volume")
internal data class ImpressionVolumeEntity(
    @JvmField @PrimaryKey @ColumnInfo(name = "metric_name") val metricName: String,
    @JvmField @ColumnInfo(name = "developer_labels") val developerLabels: String,
    @JvmField val volume: Long,
)
