/*
 * Converts AdsBeacons to and from a JSON object with snake_case keys. Reading accepts keys in any
 * order and skips unknown ones. It collects each value into a nullable local, then builds
 * AdsBeacons once the object is closed. It throws if any of the six keys holds JSON null or never
 * appears. Writing always emits all six keys in one fixed order, and both directions share three
 * value adapters obtained from Moshi at construction.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.io.IOException

@Suppress("unused", "UNCHECKED_CAST")
internal class AdsBeaconsJsonAdapter(moshi: Moshi) : JsonAdapter<AdsBeacons>() {
    /**
     * selectName returns a key's index in this list, and the branches in fromJson map each index
     * to a field, so reordering these names means renumbering those branches too.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
            "ads_beacon_url",
            "offline_request_uuid",
            "http_response_code",
            "ads_beacon_status",
            "request_timestamp",
            "report_timestamp")
    /**
     * One string adapter serves both beaconURL and requestUUID.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "beaconURL")
    /**
     * Shared by httpResponseCode and beaconStatus.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
            emptySet(), "httpResponseCode")
    /**
     * Shared by requestTimestamp and reportTimestamp.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java,
            emptySet(), "requestTimestamp")

    override fun toString(): String = "GeneratedJsonAdapter(AdsBeacons)"

    @Throws(IOException::class)
    override fun fromJson(reader: JsonReader): AdsBeacons {
        // Each local starts null, so a null left after the loop means the key never appeared,
        // while an explicit JSON null is rejected inside the loop.
        var beaconURL: String? = null
        var requestUUID: String? = null
        var httpResponseCode: Int? = null
        var beaconStatus: Int? = null
        var requestTimestamp: Long? = null
        var reportTimestamp: Long? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // A key that repeats is assigned again, so its last value wins.
            when (reader.selectName(options)) {
                0 -> beaconURL = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("beaconURL", "ads_beacon_url", reader)
                1 -> requestUUID = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("requestUUID", "offline_request_uuid", reader)
                2 -> httpResponseCode = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("httpResponseCode", "http_response_code", reader)
                3 -> beaconStatus = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("beaconStatus", "ads_beacon_status", reader)
                4 -> requestTimestamp = longAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("requestTimestamp", "request_timestamp", reader)
                5 -> reportTimestamp = longAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("reportTimestamp", "report_timestamp", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Missing keys are reported only after the whole object is consumed, in argument order, so
        // {"ads_beacon_url":"u"} fails on offline_request_uuid first.
        return AdsBeacons(
                beaconURL = beaconURL ?: throw Util.missingProperty("beaconURL", "ads_beacon_url", reader),
                requestUUID = requestUUID ?: throw Util.missingProperty("requestUUID", "offline_request_uuid", reader),
                httpResponseCode = if (httpResponseCode == null) {
                    throw Util.missingProperty("httpResponseCode", "http_response_code", reader)
                } else httpResponseCode,
                beaconStatus = if (beaconStatus == null) {
                    throw Util.missingProperty("beaconStatus", "ads_beacon_status", reader)
                } else beaconStatus,
                requestTimestamp = if (requestTimestamp == null) {
                    throw Util.missingProperty("requestTimestamp", "request_timestamp", reader)
                } else requestTimestamp,
                reportTimestamp = if (reportTimestamp == null) {
                    throw Util.missingProperty("reportTimestamp", "report_timestamp", reader)
                } else reportTimestamp)
    }

    @Throws(IOException::class)
    override fun toJson(writer: JsonWriter, value_: AdsBeacons?) {
        // A nullable AdsBeacons cannot be written directly; callers must wrap this adapter with
        // nullSafe.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every field is non-null when written, so the output always carries the six keys that
        // fromJson requires.
        writer.beginObject()
        writer.name("ads_beacon_url")
        stringAdapter.toJson(writer, value_.beaconURL)
        writer.name("offline_request_uuid")
        stringAdapter.toJson(writer, value_.requestUUID)
        writer.name("http_response_code")
        intAdapter.toJson(writer, value_.httpResponseCode)
        writer.name("ads_beacon_status")
        intAdapter.toJson(writer, value_.beaconStatus)
        writer.name("request_timestamp")
        longAdapter.toJson(writer, value_.requestTimestamp)
        writer.name("report_timestamp")
        longAdapter.toJson(writer, value_.reportTimestamp)
        writer.endObject()
    }
}
