package com.briridor.virtuososdk.backplane.internal

import com.briridor.common.comms.internal.RequestPayload
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The request message for checking permission to start a download.
 */
@JsonClass(generateAdapter = true)
internal class DownloadStartRequestPayload(
        @Json(name = ASSET_TAG) var asset: String = "",
        @Json(name = UUID_TAG) var uuid: String = "",
        @Json(name = ASSET_MAD_TAG) var mad: Int = 0)
    : RequestPayload() {

    /**
     * These tags are the JSON keys; asset_mad carries mad, which DownloadStartPermissionRequest
     * fills from its assetDownloadLimit.
     */
    companion object {
        /**
         * Tag for asset data
         */
        const val ASSET_TAG = "asset"

        /**
         * Tag for uuid field
         */
        const val UUID_TAG = "uuid"

        /**
         * Tag for permission check max assets field
         */
        const val ASSET_MAD_TAG = "asset_mad"
    }
}
