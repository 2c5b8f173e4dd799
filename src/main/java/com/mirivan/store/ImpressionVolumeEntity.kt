package com.mirivan.store

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row per metric name, holding the latest impression volume.
 */
@Entity
internal data class ImpressionVolumeEntity(
    @PrimaryKey val metricName: String,
    val developerLabels: String,
    val volume: Long,
)
