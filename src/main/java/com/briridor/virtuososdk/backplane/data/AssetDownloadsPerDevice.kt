/*
 * Moshi's generated adapter maps the four JSON keys onto the constructor properties, and the
 * interface getters return them unchanged. All four properties are non-null and have no defaults,
 * so a reply missing any key fails to parse.
 */
package com.briridor.virtuososdk.backplane.data

import com.briridor.virtuososdk.client.IAssetPermission
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The downloads of an asset on one device, in a download start response.
 */
@JsonClass(generateAdapter = true)
data class AssetDownloadsPerDevice(
        @Json(name = "device") val device: String,
        @Json(name = "total_downloads") val totalDownloads: Int,
        @Json(name = "current_downloads") val currDownloads: Int,
        @Json(name = "pending_downloads") val pendingDownloadsC: Int) : IAssetPermission.IAssetDownloadsPerDevice {
    override fun getDeviceId(): String = device

    override fun getTotalDeviceDownloads(): Int = totalDownloads

    override fun getCurrentDownloads(): Int = currDownloads

    override fun getPendingDownloads(): Int = pendingDownloadsC
}
