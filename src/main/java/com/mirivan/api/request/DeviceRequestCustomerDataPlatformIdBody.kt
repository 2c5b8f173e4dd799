/*
 * Request body with one optional key, customer_data_platform_id, which is null when absent.
 */
package com.mirivan.api.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceRequestCustomerDataPlatformIdBody(
    @Json(name = "customer_data_platform_id")
    val customerDataPlatformId: String? = null
)
