/*
 * Moshi adapter pair that copies decoded JSON objects into an insertion-ordered LinkedHashMap and
 * writes those maps back unchanged.
 */
package com.mirivan.internal

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

internal class LinkedHashMapAdapter {
    @FromJson
    fun fromJson(map: Map<String, Any>): LinkedHashMap<String, Any> {
        return LinkedHashMap(map)
    }

    @ToJson
    fun toJson(map: LinkedHashMap<String, Any>): Map<String, Any> {
        return map
    }
}
