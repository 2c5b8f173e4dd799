/*
 * Holds one snapshot of a download's state: eight optional blocked flags that stay null unless
 * given, plus required permission, download and engine statuses from IEventRepository and a
 * completion fraction.
 */
package com.briridor.common.data.events.serialized

import com.briridor.common.repository.interfaces.IEventRepository

data class DownloadStatus(
    val blockedDisk: Boolean? = null,
    val blockedNetwork: Boolean? = null,
    val blockedAccount: Boolean? = null,
    val blockedAuthentication: Boolean? = null,
    val blockedDeviceLimit: Boolean? = null,
    val blockedLowMemory: Boolean? = null,
    val blockedCellular: Boolean? = null,
    val blockedBattery: Boolean? = null,

    val assetPermissionStatus: IEventRepository.AssetPermissionStatus,
    val assetDownloadStatus: IEventRepository.AssetDownloadStatus,
    val fractionComplete: Double,
    val engineStatus: IEventRepository.EngineStatus
)
