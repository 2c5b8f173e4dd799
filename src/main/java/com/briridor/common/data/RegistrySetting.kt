package com.briridor.common.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One key and value of the SDK's settings registry.
 */
@Entity(tableName = "registrySettings")
data class RegistrySetting(
    @PrimaryKey val key: String,
    val value: String?
)
