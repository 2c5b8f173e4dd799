package com.briridor.virtuososdk.backplane.internal

import com.briridor.common.comms.internal.RequestPayload
import com.briridor.virtuososdk.backplane.data.AssetData
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Wrapper class for removed downloads.
 */
@JsonClass(generateAdapter = true)
internal class DownloadRemovedRequestPayload(
        @Json(name = ASSETS_LIST_TAG) var assetList: List<String> = listOf(),
        @Json(name = DETAILED_ASSETS_LIST_TAG) var detailedList: List<AssetData> = listOf())
    : RequestPayload() {

    /**
     * These tags are the JSON keys on the wire, and the generated adapter uses them for reading
     * and writing, so renaming one changes both.
     */
    companion object {
        /**
         * The tag for the asset list field.
         */
        const val ASSETS_LIST_TAG = "assets"
        /**
         * The Tag for the detailed asset list field.
         */
        const val DETAILED_ASSETS_LIST_TAG = "assets_detailed"
    }
}
