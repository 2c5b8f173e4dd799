package com.briridor.virtuososdk.backplane.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Data for removed downloads, including the detailed assets removed.
 */
@JsonClass(generateAdapter = true)
data class DownloadRemovedData(

        /**
         * The list of assets removed.
         */
        @Json(name = "assets")
        val assets: List<String>,

        /**
         * Detailed information for the removed assets.
         */
        @Json(name = "assets_detailed")
        val detailedAssets: List<AssetData>
)
