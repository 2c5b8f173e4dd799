package com.briridor.common.database.impl

import androidx.room.TypeConverter
import java.util.Date

/**
 * Stores dates as milliseconds since the epoch.
 */
class DateConverter {
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? = value?.let { Date(it) }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? = date?.time
}
