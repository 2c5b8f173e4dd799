package com.briridor.common.data.events.serialized

/**
 * The device facts sent with an app launch event; memory and storage in MiB.
 */
data class AppLaunchEventData(
    val appLaunchCount: Long,
    val deviceMemoryAvailable: Long,
    val deviceMemoryTotal: Long,
    val deviceStorageAvailable: Long,
    val deviceStorageTotal: Long
)
