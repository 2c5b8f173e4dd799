package com.mirivan.store

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row per metric name, holding the latest impression volume.
 */
@Entity
internal data class ImpressionVolumeEntity(
    @JvmField @PrimaryKey val metricName: String,
    @JvmField val developerLabels: String,
    @JvmField val volume: Long,
)
