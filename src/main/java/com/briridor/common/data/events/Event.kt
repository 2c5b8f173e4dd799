package com.briridor.common.data.events

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A recorded analytics event: its type, asset and time, and the event itself as the JSON that is
 * uploaded to the backplane.
 */
@Entity(tableName = "events")
data class Event(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val type: Int,
    val assetUuid: String?,
    val timestamp: Long,
    val data: String
)
