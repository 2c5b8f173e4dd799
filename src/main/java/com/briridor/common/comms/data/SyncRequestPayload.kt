/*
 * Sync request body that Moshi serialises from its mutable fields. The no-argument constructor
 * starts with empty asset lists, no push data and downloads not paused.
 */
package com.briridor.common.comms.data

import com.briridor.common.comms.PushRegistrationData
import com.briridor.common.comms.internal.RequestPayload
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The device's state for a sync: its assets, its push token and whether downloads are paused.
 */
@JsonClass(generateAdapter = true)
class SyncRequestPayload() : RequestPayload() {
    @Json(name = "current_assets")
    var curAssets: MutableList<String> = mutableListOf()

    @Json(name = "permitted_assets")
    var permAssets: MutableList<String> = mutableListOf()

    @Json(name = "push_registration")
    var pushReg: PushRegistrationData? = null

    @Json(name = "client_download_paused")
    var dlPaused: Boolean = false

    constructor(dlPaused: Boolean, curAssets: List<String>, permAssets: List<String>, pushReg: PushRegistrationData?) : this() {
        this.dlPaused = dlPaused
        // toMutableList copies the caller's lists, so later changes to them do not alter this
        // payload.
        this.curAssets = curAssets.toMutableList()
        this.permAssets = permAssets.toMutableList()
        this.pushReg = pushReg
    }
}
