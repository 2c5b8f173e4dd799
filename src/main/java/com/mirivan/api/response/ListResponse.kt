package com.mirivan.api.response

import com.squareup.moshi.Json

/**
 * One page of a list endpoint; nextUrl is the next page's address, null on the last page.
 */
data class ListResponse<T>(
    @Json(name = "results") val items: List<T>,
    @Json(name = "next") val nextUrl: String? = null,
)
