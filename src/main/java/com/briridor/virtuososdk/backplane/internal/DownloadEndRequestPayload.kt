package com.briridor.virtuososdk.backplane.internal

import com.briridor.common.comms.internal.RequestPayload
import com.briridor.virtuososdk.backplane.data.DownloadEndData
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Payload for download end event request
 * @property compList complete list
 */
@JsonClass(generateAdapter = true)
internal class DownloadEndRequestPayload @JvmOverloads constructor(@Json(name = COMPLETION_LIST_TAG) var compList:List<DownloadEndData> = listOf()) : RequestPayload() {

    /**
     * Companion Object
     */
    companion object {
        /** Completion List Tag */
        const val COMPLETION_LIST_TAG = "completion_list"


    }
}
