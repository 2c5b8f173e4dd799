package com.mirivan.api.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The device as registered with the server. Every field but osName may be left out.
 */
@JsonClass(generateAdapter = true)
data class DeviceRequestBody(
    @Json(name = "advertising_id") val advertisingId: String? = null,
    @Json(name = "app_env") val appEnv: String? = null,
    @Json(name = "app_version") val appVersion: String? = null,
    @Json(name = "country") val country: String? = null,
    @Json(name = "device_model") val deviceModel: String? = null,
    @Json(name = "extended_framework_version") val extendedFrameworkVersion: String? = null,
    @Json(name = "extended_platform_version") val extendedPlatformVersion: String? = null,
    @Json(name = "extended_platform") val extendedPlatform: String? = null,
    @Json(name = "language") val language: String? = null,
    @Json(name = "os_name") val osName: String = "Android",
    @Json(name = "os_version") val osVersion: String? = null,
    @Json(name = "sdk_client") val sdkClient: String? = null,
    @Json(name = "sdk_version") val sdkVersion: String? = null,
    @Json(name = "vendor_id") val vendorId: String? = null,
    @Json(name = "marketplace_user_id") val marketplaceUserId: String? = null,
    @Json(name = "marketplace_country") val marketplaceCountry: String? = null,
    @Json(name = "form_factor") val formFactor: String? = null,
    @Json(name = "customer_data_platform_id") val customerDataPlatformId: String? = null,
)
