package com.mirivan.util

import java.time.OffsetDateTime
import java.time.ZoneOffset

/** The time now, in UTC. */
fun now(): OffsetDateTime = OffsetDateTime.now(ZoneOffset.UTC)

object DateUtils {
    fun now(): OffsetDateTime = com.mirivan.util.now()

    /** A duration in milliseconds as minutes and seconds, e.g. "5m 3s". */
    fun formatMillis(millis: Long): String = "${millis / 60_000}m ${millis / 1000 % 60}s"
}
