package com.briridor.virtuososdk.backplane.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * This class is part of the response for requests to start a download: the total downloads
 * of an asset and the downloads per device.
 */
@JsonClass(generateAdapter = true)
public data class AssetDownloadInfoData(@Json(name ="total_downloads") val totalDownloads:Int, @Json(name ="downloads") val downloads:List<AssetDownloadsPerDevice>)
