package com.briridor.virtuososdk.backplane.internal

import com.briridor.common.comms.internal.RequestPayload
import com.briridor.virtuososdk.backplane.data.AssetData
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Payload for log asset viewed event request
 * @property completionList custom data of assets data
 */
@JsonClass(generateAdapter = true)
internal class AssetsRequestPayload @JvmOverloads constructor(
        @Json(name = COMPLETION_LIST_TAG) var completionList: List<AssetData> = listOf()) : RequestPayload() {

    /**
     * Companion Object
     */
    companion object {
        /** Completion List Tag */
        const val COMPLETION_LIST_TAG = "completion_list"
    }
}
