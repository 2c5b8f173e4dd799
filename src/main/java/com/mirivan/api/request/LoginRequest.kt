/*
 * Request body naming the external id a user logs in with.
 */
package com.mirivan.api.request

import com.squareup.moshi.Json

data class LoginRequest(@Json(name = "external_id") val externalId: String)
