/*
 * A Room row in the impressions table for one impression at a timestamp, tagged with a metric
 * name, developer labels and screen name.
 */
package com.mirivan.store

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "impressions")
data class ImpressionEntity(
    @JvmField val timestamp: Long,
    @JvmField @ColumnInfo(name = "metric_name") val metricName: String,
    @JvmField @ColumnInfo(name = "developer_labels") val developerLabels: String,
    @JvmField @ColumnInfo(name = "screen_name") val screenName: String,
    @JvmField @PrimaryKey(autoGenerate = true) val id: Int
) {
    /**
     * ImpressionVolumeSyncJob sets this before insert to the running count for the row's metric
     * and labels; the third impression gets 3.
     */
    @JvmField
    @ColumnInfo
    var volume: Long = 0L
}
