package com.mirivan.store

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Keyed by metric name alone, so there is one row per name.
 */
@Entity
internal data class EngageTimeVolumeEntity (
    @JvmField @PrimaryKey val metricName: String,
    @JvmField val developerLabels: String,
    @JvmField val volume: Long
)
