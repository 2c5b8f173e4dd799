/*
 * Request body carrying only the advertising id, which may be null.
 */
package com.mirivan.api.request

import com.squareup.moshi.Json

data class DeviceRequestAdvertisingIdBody(@Json(name = "advertising_id") val advertisingId: String?)
