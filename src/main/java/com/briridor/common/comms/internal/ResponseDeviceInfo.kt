/*
 * Holds the device record decoded from a response, mapping each snake_case JSON key onto a
 * property through @Json. currentAssetCheckDate is the one key kept in camel case. The first
 * twelve properties are non-null and required, while the last four may be null or absent.
 */
package com.briridor.common.comms.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * With generateAdapter, Moshi looks for ResponseDeviceInfoJsonAdapter in this package, so that
 * adapter's keys and constructor call must match these properties.
 */
@JsonClass(generateAdapter = true)
data class ResponseDeviceInfo(
    @Json(name = "device_id")
    val deviceId: String,
    @Json(name = "nick_name")
    val nickName: String,
    @Json(name = "protocol_version")
    val protocolVersion: String,
    @Json(name = "client_version")
    val clientVersion: String,
    @Json(name = "sdk_type")
    val sdkType: String,
    @Json(name = "device_model")
    val deviceModel: String,
    @Json(name = "device_version")
    val deviceVersion: String,
    @Json(name = "download_enabled")
    val downloadEnabled: Boolean,
    @Json(name = "remote_wipe")
    val remoteWipe: Boolean,
    @Json(name = "last_sync_date")
    val lastSyncDate: Long,
    @Json(name = "last_modified")
    val lastModified: Long,
    @Json(name = "created")
    val created: Long,
    @Json(name = "push_token")
    val pushToken: String?,
    @Json(name = "currentAssetCheckDate")
    val currentAssetCheckDate: String?,
    @Json(name = "external_device_id")
    val externalDeviceId: String?,
    @Json(name = "user_created")
    val userCreated: Long?
)
