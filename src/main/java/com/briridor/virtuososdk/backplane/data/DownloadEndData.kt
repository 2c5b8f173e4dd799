package com.briridor.virtuososdk.backplane.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * A download end reported to the backplane: the asset ID, its UUID and why the download ended.
 */
@JsonClass(generateAdapter = true)
data class DownloadEndData(@Json(name = "asset") val asset: String,
                           @Json(name = "uuid") val uuid: String,
                           @Json(name = "reason") val reason: String)
