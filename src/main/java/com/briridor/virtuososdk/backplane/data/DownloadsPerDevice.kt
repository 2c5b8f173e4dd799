package com.briridor.virtuososdk.backplane.data

import com.briridor.virtuososdk.client.IAssetPermission
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The downloads of one device of the account, in a download start response.
 */
@JsonClass(generateAdapter = true)
data class DownloadsPerDevice(
        @Json(name = "device") val device: String,
        @Json(name = "total_downloads") val totalDownloads: Int) : IAssetPermission.IDownloadsPerDevice {
    override fun getDeviceId(): String = device

    override fun getTotalDeviceDownloads(): Int = totalDownloads
}
