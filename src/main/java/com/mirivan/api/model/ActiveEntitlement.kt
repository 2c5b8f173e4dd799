package com.mirivan.api.model

import com.squareup.moshi.Json

/**
 * An entitlement the server holds active for this device.
 */
data class ActiveEntitlement(
    @Json(name = "reference_id") val referenceId: String,
    @Json(name = "expires") val expires: String? = null,
)
