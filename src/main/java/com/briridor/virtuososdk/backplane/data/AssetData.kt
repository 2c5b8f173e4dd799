package com.briridor.virtuososdk.backplane.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * A class representing the basic unit of data sent to and received
 * from the Backplane.
 * All asset data will contain the asset ID, a UUID and a timestamp.
 *
 * payload  = {
 *      "asset":"aid"
 *      "uuid":"uuid"
 *      "timestamp":"unix-time"
 * }
 */
@JsonClass(generateAdapter = true)
data class AssetData(@Json(name = "asset") val asset: String,
                     @Json(name = "uuid") val uuid: String,
                     @Json(name = "timestamp") val timestamp: Long = 0 ){

    /**
     * Equivalence is based on asset, uuid and a difference between timestamps of less than
     * 3000 milliseconds.
     */
    override fun equals (other : Any?) : Boolean {
        var result = false
        if(other != null && other is AssetData){
            if(other.asset == this.asset && other.uuid == this.uuid
                    && Math.abs(other.timestamp - this.timestamp) < 3000){
                result = true
            }
        }
        return result
    }

    override fun hashCode(): Int {
        // Timestamp is left out of the hash so that records which are equal under the 3000 ms
        // window always get the same hash code.
        return asset.hashCode() * uuid.hashCode()
    }

    companion object
}
