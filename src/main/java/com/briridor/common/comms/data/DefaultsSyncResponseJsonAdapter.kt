/*
 * Converts the sync response between JSON and DefaultsSyncResponse with Moshi. fromJson walks the
 * object once and matches each key to an index in the options table. It hands the value to the
 * per-type adapter for that field and keeps the result in a local. Only after endObject does it
 * build the response, so the table order and the when branches must stay in step. Four keys are
 * required: response_header, device_information, license_key and license_signature. The rest stay
 * null when absent or when the JSON holds null, and toJson writes every field back under the same
 * keys in the same order.
 */
package com.briridor.common.comms.data

import com.briridor.common.comms.internal.ResponseDeviceInfo
import com.briridor.common.comms.internal.ResponseHeader
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class DefaultsSyncResponseJsonAdapter(moshi: Moshi) : JsonAdapter<DefaultsSyncResponse>() {
    /**
     * selectName returns the position in this list, so entry 0 goes to branch 0 and entry 25 to
     * branch 25. Inserting a key anywhere but the end shifts every later branch. Matching is
     * exact, so a key with different casing gets -1 and is skipped.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("response_header", "device_information", "delete_asset", "usedMddQuota", "mca", "mdd", "mpd", "mda", "mad", "moff", "ead", "eap", "rpq", "app_launch_frequency", "license_key", "license_signature", "playback_metrics_collection_opt_out", "play_assure_ab_playback_percentage", "play_assure_processing_mode", "play_assure_lookahead_maximum_segment_download_count", "play_assure_lookahead_backup_level", "play_assure_player_backup_level", "cached", "remote_wipe", "event_max_defer", "event_max_buffer")

    /**
     * The last argument is a field name Moshi puts in its error message if no adapter can be found
     * for the type.
     */
    private val responseHeaderAdapter: JsonAdapter<ResponseHeader> = moshi.adapter<ResponseHeader>(ResponseHeader::class.java, emptySet(), "header")

    private val responseDeviceInfoAdapter: JsonAdapter<ResponseDeviceInfo> = moshi.adapter<ResponseDeviceInfo>(ResponseDeviceInfo::class.java, emptySet(), "deviceInfo")

    private val listOfStringAdapter: JsonAdapter<List<String>?> = moshi.adapter<List<String>?>(Types.newParameterizedType(List::class.java, String::class.java), emptySet<Annotation>(), "deletedAssetUuids")

    /**
     * One adapter serves all nine Long fields, from usedMddQuota through eap. The boxed type lets
     * a JSON null come back as null instead of failing.
     */
    private val longAdapter: JsonAdapter<Long?> = moshi.adapter<Long?>(Long::class.javaObjectType, emptySet<Annotation>(), "usedMddQuota")

    private val booleanAdapter: JsonAdapter<Boolean?> = moshi.adapter<Boolean?>(Boolean::class.javaObjectType, emptySet<Annotation>(), "requestPermissionOnQueue")

    private val intAdapter: JsonAdapter<Int?> = moshi.adapter<Int?>(Int::class.javaObjectType, emptySet<Annotation>(), "appLaunchFrequency")

    /**
     * Although typed as non-null String, fromJson can still return null for a JSON null, which the
     * two license branches turn into an error.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java, emptySet(), "licenseKey")

    private val doubleAdapter: JsonAdapter<Double?> = moshi.adapter<Double?>(Double::class.javaObjectType, emptySet<Annotation>(), "playAssureABPlaybackPct")

    /**
     * The capacity 42 is the exact text length: 21 characters of prefix, 20 of the type name and
     * one closing parenthesis.
     */
    override fun toString(): String = buildString(42) {
        append("GeneratedJsonAdapter(").append("DefaultsSyncResponse").append(')')
    }

    /**
     * Reads exactly one JSON object. A later duplicate key overwrites the earlier value, so a
     * second usedMddQuota of null clears a number read before it.
     */
    override fun fromJson(reader: JsonReader): DefaultsSyncResponse {
        var header: ResponseHeader? = null
        var deviceInfo: ResponseDeviceInfo? = null
        var deletedAssetUuids: List<String>? = null
        var usedMddQuota: Long? = null
        var maxCopiesAsset: Long? = null
        var maxDownloadDevices: Long? = null
        var maxDownloads: Long? = null
        var maxDownloadsAccount: Long? = null
        var maxAssetDownload: Long? = null
        var maxOfflineTime: Long? = null
        var expireAferDownload: Long? = null
        var expireAfterPlay: Long? = null
        var requestPermissionOnQueue: Boolean? = null
        var appLaunchFrequency: Int? = null
        var licenseKey: String? = null
        var licenseSignature: String? = null
        var playMetricsCollectOptOut: Boolean? = null
        var playAssureABPlaybackPct: Double? = null
        var playAssureProcessingMode: Int? = null
        var playAssureLookaheadMaxSegmentCount: Int? = null
        var playAssureLookaheadBackupLevel: Int? = null
        var playAssurePlayerBackupLevel: Int? = null
        var cached: Boolean? = null
        var remoteWipe: Boolean? = null
        var eventMaxDefer: Int? = null
        var eventMaxBuffer: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null here fails at once with JsonDataException. A key that is missing
                // entirely is only caught after the loop, when the response is built.
                0 -> header = responseHeaderAdapter.fromJson(reader) ?: throw Util.unexpectedNull("header_", "response_header", reader)
                1 -> deviceInfo = responseDeviceInfoAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceInfo", "device_information", reader)
                // Optional fields accept JSON null and keep it, so a null in the payload and an
                // absent key give the same result.
                2 -> deletedAssetUuids = listOfStringAdapter.fromJson(reader)
                3 -> usedMddQuota = longAdapter.fromJson(reader)
                4 -> maxCopiesAsset = longAdapter.fromJson(reader)
                5 -> maxDownloadDevices = longAdapter.fromJson(reader)
                6 -> maxDownloads = longAdapter.fromJson(reader)
                7 -> maxDownloadsAccount = longAdapter.fromJson(reader)
                8 -> maxAssetDownload = longAdapter.fromJson(reader)
                9 -> maxOfflineTime = longAdapter.fromJson(reader)
                10 -> expireAferDownload = longAdapter.fromJson(reader)
                11 -> expireAfterPlay = longAdapter.fromJson(reader)
                12 -> requestPermissionOnQueue = booleanAdapter.fromJson(reader)
                13 -> appLaunchFrequency = intAdapter.fromJson(reader)
                // License key and signature are required: a null value throws here, and an absent
                // key throws when the object is built.
                14 -> licenseKey = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("licenseKey", "license_key", reader)
                15 -> licenseSignature = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("licenseSignature", "license_signature", reader)
                16 -> playMetricsCollectOptOut = booleanAdapter.fromJson(reader)
                17 -> playAssureABPlaybackPct = doubleAdapter.fromJson(reader)
                18 -> playAssureProcessingMode = intAdapter.fromJson(reader)
                19 -> playAssureLookaheadMaxSegmentCount = intAdapter.fromJson(reader)
                20 -> playAssureLookaheadBackupLevel = intAdapter.fromJson(reader)
                21 -> playAssurePlayerBackupLevel = intAdapter.fromJson(reader)
                22 -> cached = booleanAdapter.fromJson(reader)
                23 -> remoteWipe = booleanAdapter.fromJson(reader)
                24 -> eventMaxDefer = intAdapter.fromJson(reader)
                25 -> eventMaxBuffer = intAdapter.fromJson(reader)
                -1 -> {
                    // Keys outside the table are consumed name first, then value, with skipValue
                    // passing over a whole nested object or array. If the reader has failOnUnknown
                    // enabled, skipValue throws instead.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // endObject runs before construction so the reader is left just past this object for
        // whatever the caller reads next.
        reader.endObject()
        // Arguments follow the constructor's positional order, which matches the local
        // declarations above. Required checks run left to right, so a payload lacking both
        // response_header and license_key reports response_header. The JsonDataException names
        // both the Kotlin and the JSON name.
        return DefaultsSyncResponse(header ?: throw Util.missingProperty("header_", "response_header", reader), deviceInfo ?: throw Util.missingProperty("deviceInfo", "device_information", reader), deletedAssetUuids, usedMddQuota, maxCopiesAsset, maxDownloadDevices, maxDownloads, maxDownloadsAccount, maxAssetDownload, maxOfflineTime, expireAferDownload, expireAfterPlay, requestPermissionOnQueue, appLaunchFrequency, licenseKey ?: throw Util.missingProperty("licenseKey", "license_key", reader), licenseSignature ?: throw Util.missingProperty("licenseSignature", "license_signature", reader), playMetricsCollectOptOut, playAssureABPlaybackPct, playAssureProcessingMode, playAssureLookaheadMaxSegmentCount, playAssureLookaheadBackupLevel, playAssurePlayerBackupLevel, cached, remoteWipe, eventMaxDefer, eventMaxBuffer)
    }

    /**
     * Writing null directly throws. A caller that needs null output wraps this adapter with
     * nullSafe(), which writes JSON null without reaching this method.
     */
    override fun toJson(writer: JsonWriter, value_: DefaultsSyncResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys go out in the same order as the options table. Null optional fields still pass
        // through their adapters, so whether they appear as null or are dropped depends on the
        // writer's serializeNulls setting.
        writer.beginObject()
        writer.name("response_header")
        responseHeaderAdapter.toJson(writer, value_.header)
        writer.name("device_information")
        responseDeviceInfoAdapter.toJson(writer, value_.deviceInfo)
        writer.name("delete_asset")
        listOfStringAdapter.toJson(writer, value_.deletedAssetUuids)
        writer.name("usedMddQuota")
        longAdapter.toJson(writer, value_.usedMddQuota)
        writer.name("mca")
        longAdapter.toJson(writer, value_.maxCopiesAsset)
        writer.name("mdd")
        longAdapter.toJson(writer, value_.maxDownloadDevices)
        writer.name("mpd")
        longAdapter.toJson(writer, value_.maxDownloads)
        writer.name("mda")
        longAdapter.toJson(writer, value_.maxDownloadsAccount)
        writer.name("mad")
        longAdapter.toJson(writer, value_.maxAssetDownload)
        writer.name("moff")
        longAdapter.toJson(writer, value_.maxOfflineTime)
        writer.name("ead")
        longAdapter.toJson(writer, value_.expireAferDownload)
        writer.name("eap")
        longAdapter.toJson(writer, value_.expireAfterPlay)
        writer.name("rpq")
        booleanAdapter.toJson(writer, value_.requestPermissionOnQueue)
        writer.name("app_launch_frequency")
        intAdapter.toJson(writer, value_.appLaunchFrequency)
        writer.name("license_key")
        stringAdapter.toJson(writer, value_.licenseKey)
        writer.name("license_signature")
        stringAdapter.toJson(writer, value_.licenseSignature)
        writer.name("playback_metrics_collection_opt_out")
        booleanAdapter.toJson(writer, value_.playMetricsCollectOptOut)
        writer.name("play_assure_ab_playback_percentage")
        doubleAdapter.toJson(writer, value_.playAssureABPlaybackPct)
        writer.name("play_assure_processing_mode")
        intAdapter.toJson(writer, value_.playAssureProcessingMode)
        writer.name("play_assure_lookahead_maximum_segment_download_count")
        intAdapter.toJson(writer, value_.playAssureLookaheadMaxSegmentCount)
        writer.name("play_assure_lookahead_backup_level")
        intAdapter.toJson(writer, value_.playAssureLookaheadBackupLevel)
        writer.name("play_assure_player_backup_level")
        intAdapter.toJson(writer, value_.playAssurePlayerBackupLevel)
        writer.name("cached")
        booleanAdapter.toJson(writer, value_.cached)
        writer.name("remote_wipe")
        booleanAdapter.toJson(writer, value_.remoteWipe)
        writer.name("event_max_defer")
        intAdapter.toJson(writer, value_.eventMaxDefer)
        writer.name("event_max_buffer")
        intAdapter.toJson(writer, value_.eventMaxBuffer)
        writer.endObject()
    }
}
