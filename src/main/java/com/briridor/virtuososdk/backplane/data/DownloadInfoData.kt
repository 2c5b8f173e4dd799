package com.briridor.virtuososdk.backplane.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Download information: the total number of downloads as well as detailed information
 * for each device.
 */
@JsonClass(generateAdapter = true)
data class DownloadInfoData(
        @Json(name = "total_downloads")
        val totalDownloads: Int,

        @Json(name = "downloads")
        val downloads: List<DownloadsPerDevice>
)
