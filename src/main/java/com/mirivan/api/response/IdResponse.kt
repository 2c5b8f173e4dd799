/*
 * A server reply whose body holds just an id.
 */
package com.mirivan.api.response

import com.squareup.moshi.Json

data class IdResponse(@Json(name = "id") val id: String)
