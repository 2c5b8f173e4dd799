/*
 * Request body carrying only the vendor id, which may be null.
 */
package com.mirivan.api.request

import com.squareup.moshi.Json

data class DeviceRequestVendorIdBody(@Json(name = "vendor_id") val vendorId: String?)
