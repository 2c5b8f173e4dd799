/*
 * Converts SyncResponse objects to and from JSON objects with Moshi, mapping each Kotlin property
 * to a fixed JSON key, several of them short ones such as "mca" or "moff". Reading walks the
 * object once, matches each key by its index in the options table and keeps each value in a local.
 * After the object ends it checks that every required value arrived and builds the result. When
 * both event_max_defer and event_max_buffer were present it calls the primary constructor
 * directly; otherwise it uses a cached reflective defaults constructor with a bit mask, so
 * SyncResponse supplies its own values for the absent ones. Writing emits every property under the
 * same keys in the same order, so toJson output reads back through fromJson.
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
import java.lang.reflect.Constructor

/**
 * Moshi is used only to look up the delegate adapters while fields are set up; no reference to it
 * is kept afterwards.
 */
class SyncResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<SyncResponse>() {
    /**
     * The position of each key here is the index selectName returns, and fromJson's when branches
     * 0 through 25 rely on that order, so inserting or reordering a key means renumbering those
     * branches. For example, "rpq" sits at index 12 and feeds requestPermissionOnQueue.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("response_header",
            "device_information", "delete_asset", "usedMddQuota", "mca", "mdd", "mpd", "mda",
            "mad", "moff", "ead", "eap", "rpq", "app_launch_frequency", "license_key",
            "license_signature", "playback_metrics_collection_opt_out",
            "play_assure_ab_playback_percentage", "play_assure_processing_mode",
            "play_assure_lookahead_maximum_segment_download_count",
            "play_assure_lookahead_backup_level", "play_assure_player_backup_level", "cached",
            "remote_wipe", "event_max_defer", "event_max_buffer")

    /**
     * The trailing name given to moshi.adapter only appears in error messages if the lookup fails.
     * The adapter built here is shared by every field of its type, not tied to the named property.
     */
    private val responseHeaderAdapter: JsonAdapter<ResponseHeader> = moshi.adapter(
            ResponseHeader::class.java, emptySet(), "header")

    private val responseDeviceInfoAdapter: JsonAdapter<ResponseDeviceInfo> = moshi.adapter(
            ResponseDeviceInfo::class.java, emptySet(), "deviceInfo")

    /**
     * Built from a parameterized List<String> type, because List::class.java alone would carry no
     * element type.
     */
    private val listOfStringAdapter: JsonAdapter<List<String>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java),
            emptySet(), "deletedAssetUuids")

    /**
     * This single Long adapter serves all nine Long properties, from usedMddQuota through
     * expireAfterPlay. The boolean, int, string and double adapters below are likewise shared by
     * every property of their type.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
            "usedMddQuota")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
            emptySet(), "requestPermissionOnQueue")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
            "appLaunchFrequency")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "licenseKey")

    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java, emptySet(),
            "playAssureABPlaybackPct")

    /**
     * Unlike booleanAdapter, this one is built on the boxed Boolean type so it can yield null.
     * remote_wipe is the only property read this way, and it may be null or absent.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
            moshi.adapter(Boolean::class.javaObjectType, emptySet(), "remoteWipe")

    // Cached defaults constructor, looked up on first use.
    @Volatile
    private var constructorRef: Constructor<SyncResponse>? = null

    /**
     * Capacity 34 is exactly the length of "GeneratedJsonAdapter(SyncResponse)": 21 + 12 + 1
     * characters.
     */
    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("SyncResponse").append(')')
    }

    /**
     * Reads one JSON object, and keys may arrive in any order. A repeated key overwrites the
     * earlier value. An explicit null for any key except remote_wipe throws through
     * Util.unexpectedNull. A required key that never appears throws through Util.missingProperty,
     * and only after the whole object has been consumed.
     */
    override fun fromJson(reader: JsonReader): SyncResponse {
        // mask0 starts with all 32 bits set. Bit 24 stands for eventMaxDefer and bit 25 for
        // eventMaxBuffer, matching their 0-based positions among SyncResponse's constructor
        // parameters. Each bit is cleared once its value is read, and a bit still set tells the
        // defaults constructor to use SyncResponse's own value.
        var mask0 = -1
        reader.beginObject()
        // Each required value starts as null so that, after the loop, null means its key never
        // appeared.
        var header_: ResponseHeader? = null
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
        // These two start at 0 rather than null because the reflective call passes them as
        // primitive int arguments even when their mask bit is set and the value is ignored. A null
        // there would make newInstance fail.
        var eventMaxDefer: Int? = 0
        var eventMaxBuffer: Int? = 0
        while (reader.hasNext()) {
            // selectName returns the matched key's index in options, or -1 for any key not listed
            // there.
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit null for a required key fails here, naming both the Kotlin
                    // property and the JSON key, instead of waiting for the missing-key check.
                    header_ = responseHeaderAdapter.fromJson(reader) ?: throw Util.unexpectedNull("header_", "response_header", reader)
                }
                1 -> {
                    deviceInfo = responseDeviceInfoAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceInfo", "device_information", reader)
                }
                2 -> {
                    deletedAssetUuids = listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deletedAssetUuids", "delete_asset", reader)
                }
                3 -> {
                    usedMddQuota = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("usedMddQuota", "usedMddQuota", reader)
                }
                4 -> {
                    maxCopiesAsset = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("maxCopiesAsset", "mca", reader)
                }
                5 -> {
                    maxDownloadDevices = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("maxDownloadDevices", "mdd", reader)
                }
                6 -> {
                    maxDownloads = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("maxDownloads", "mpd", reader)
                }
                7 -> {
                    maxDownloadsAccount = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("maxDownloadsAccount", "mda", reader)
                }
                8 -> {
                    maxAssetDownload = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("maxAssetDownload", "mad", reader)
                }
                9 -> {
                    maxOfflineTime = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("maxOfflineTime", "moff", reader)
                }
                10 -> {
                    expireAferDownload = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("expireAferDownload", "ead", reader)
                }
                11 -> {
                    expireAfterPlay = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("expireAfterPlay", "eap", reader)
                }
                12 -> {
                    requestPermissionOnQueue = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("requestPermissionOnQueue", "rpq", reader)
                }
                13 -> {
                    appLaunchFrequency = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appLaunchFrequency", "app_launch_frequency", reader)
                }
                14 -> {
                    licenseKey = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("licenseKey", "license_key", reader)
                }
                15 -> {
                    licenseSignature = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("licenseSignature", "license_signature", reader)
                }
                16 -> {
                    playMetricsCollectOptOut = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("playMetricsCollectOptOut", "playback_metrics_collection_opt_out", reader)
                }
                17 -> {
                    playAssureABPlaybackPct = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("playAssureABPlaybackPct", "play_assure_ab_playback_percentage", reader)
                }
                18 -> {
                    playAssureProcessingMode = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("playAssureProcessingMode", "play_assure_processing_mode", reader)
                }
                19 -> {
                    playAssureLookaheadMaxSegmentCount = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("playAssureLookaheadMaxSegmentCount", "play_assure_lookahead_maximum_segment_download_count", reader)
                }
                20 -> {
                    playAssureLookaheadBackupLevel = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("playAssureLookaheadBackupLevel", "play_assure_lookahead_backup_level", reader)
                }
                21 -> {
                    playAssurePlayerBackupLevel = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("playAssurePlayerBackupLevel", "play_assure_player_backup_level", reader)
                }
                22 -> {
                    cached = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("cached", "cached", reader)
                }
                23 -> {
                    // No null check: an explicit null leaves remoteWipe null, the same result as
                    // an absent key.
                    remoteWipe = nullableBooleanAdapter.fromJson(reader)
                }
                24 -> {
                    eventMaxDefer = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "eventMaxDefer", "event_max_defer", reader)
                    // 0xfeffffff has every bit set except bit 24, so this clears only
                    // eventMaxDefer's bit; starting from -1 it gives 0xfeffffff.
                    mask0 = mask0 and 0xfeffffff.toInt()
                }
                25 -> {
                    eventMaxBuffer = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "eventMaxBuffer", "event_max_buffer", reader)
                    // Clears bit 25 the same way. After both keys have been read, 0xfeffffff and
                    // 0xfdffffff combine to 0xfcffffff.
                    mask0 = mask0 and 0xfdffffff.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping the value as well leaves the reader at the next name, so
                    // unrecognized keys are ignored rather than raising an error.
                    reader.skipValue()
                }
            }
        }
        // Consumes the closing brace before validation, so the reader has moved past this object
        // when any exception below is thrown.
        reader.endObject()
        // Equals 0xfcffffff only when bits 24 and 25 were both cleared, meaning event_max_defer
        // and event_max_buffer were both read. No default is then needed, and the primary
        // constructor is called without reflection.
        if (mask0 == 0xfcffffff.toInt()) {
            // Each required value is checked again as it is passed, and remoteWipe passes through
            // even when null. The !! on the two event values cannot fail, since both started at 0
            // and are only ever assigned non-null ints.
            @Suppress("UNCHECKED_CAST")
            return SyncResponse(
                header = header_ ?: throw Util.missingProperty("header_", "response_header",
                        reader),
                deviceInfo = deviceInfo ?: throw Util.missingProperty("deviceInfo",
                        "device_information", reader),
                deletedAssetUuids = deletedAssetUuids ?: throw Util.missingProperty(
                        "deletedAssetUuids", "delete_asset", reader),
                usedMddQuota = usedMddQuota ?: throw Util.missingProperty("usedMddQuota",
                        "usedMddQuota", reader),
                maxCopiesAsset = maxCopiesAsset ?: throw Util.missingProperty("maxCopiesAsset",
                        "mca", reader),
                maxDownloadDevices = maxDownloadDevices ?: throw Util.missingProperty(
                        "maxDownloadDevices", "mdd", reader),
                maxDownloads = maxDownloads ?: throw Util.missingProperty("maxDownloads", "mpd",
                        reader),
                maxDownloadsAccount = maxDownloadsAccount ?: throw
                        Util.missingProperty("maxDownloadsAccount", "mda", reader),
                maxAssetDownload = maxAssetDownload ?: throw
                        Util.missingProperty("maxAssetDownload", "mad", reader),
                maxOfflineTime = maxOfflineTime ?: throw Util.missingProperty("maxOfflineTime",
                        "moff", reader),
                expireAferDownload = expireAferDownload ?: throw
                        Util.missingProperty("expireAferDownload", "ead", reader),
                expireAfterPlay = expireAfterPlay ?: throw
                        Util.missingProperty("expireAfterPlay", "eap", reader),
                requestPermissionOnQueue = requestPermissionOnQueue ?: throw
                        Util.missingProperty("requestPermissionOnQueue", "rpq", reader),
                appLaunchFrequency = appLaunchFrequency ?: throw
                        Util.missingProperty("appLaunchFrequency", "app_launch_frequency", reader),
                licenseKey = licenseKey ?: throw Util.missingProperty("licenseKey", "license_key",
                        reader),
                licenseSignature = licenseSignature ?: throw
                        Util.missingProperty("licenseSignature", "license_signature", reader),
                playMetricsCollectOptOut = playMetricsCollectOptOut ?: throw
                        Util.missingProperty("playMetricsCollectOptOut",
                        "playback_metrics_collection_opt_out", reader),
                playAssureABPlaybackPct = playAssureABPlaybackPct ?: throw
                        Util.missingProperty("playAssureABPlaybackPct",
                        "play_assure_ab_playback_percentage", reader),
                playAssureProcessingMode = playAssureProcessingMode ?: throw
                        Util.missingProperty("playAssureProcessingMode",
                        "play_assure_processing_mode", reader),
                playAssureLookaheadMaxSegmentCount = playAssureLookaheadMaxSegmentCount ?: throw
                        Util.missingProperty("playAssureLookaheadMaxSegmentCount",
                        "play_assure_lookahead_maximum_segment_download_count", reader),
                playAssureLookaheadBackupLevel = playAssureLookaheadBackupLevel ?: throw
                        Util.missingProperty("playAssureLookaheadBackupLevel",
                        "play_assure_lookahead_backup_level", reader),
                playAssurePlayerBackupLevel = playAssurePlayerBackupLevel ?: throw
                        Util.missingProperty("playAssurePlayerBackupLevel",
                        "play_assure_player_backup_level", reader),
                cached = cached ?: throw Util.missingProperty("cached", "cached", reader),
                remoteWipe = remoteWipe,
                eventMaxDefer = eventMaxDefer!!,
                eventMaxBuffer = eventMaxBuffer!!,
            )
        } else {
            // At least one of the two event keys was missing. The constructor is found by its
            // exact parameter list: the 26 property types in declaration order, then an int for
            // the mask and the marker type. Only remoteWipe uses the boxed Boolean type, to match
            // its nullable parameter. The lookup is stored in constructorRef; two threads arriving
            // at the same time may each look it up and store equivalent results.
            @Suppress("DEPRECATION", "UNCHECKED_CAST")
            val localConstructor: Constructor<SyncResponse> = this.constructorRef
                    ?: SyncResponse::class.java.getDeclaredConstructor(ResponseHeader::class.java,
                    ResponseDeviceInfo::class.java, List::class.java, Long::class.javaPrimitiveType,
                    Long::class.javaPrimitiveType, Long::class.javaPrimitiveType,
                    Long::class.javaPrimitiveType, Long::class.javaPrimitiveType,
                    Long::class.javaPrimitiveType, Long::class.javaPrimitiveType,
                    Long::class.javaPrimitiveType, Long::class.javaPrimitiveType,
                    Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType, String::class.java,
                    String::class.java, Boolean::class.javaPrimitiveType, Double::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType,
                    Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // Arguments follow the same order, and required values still throw if missing. mask0
            // makes any set bit 24 or 25 use SyncResponse's default instead of the placeholder 0.
            // Example: with only event_max_defer present, the mask is 0xfeffffff, so eventMaxDefer
            // comes from the JSON and eventMaxBuffer from the default. The final null fills the
            // marker parameter.
            return localConstructor.newInstance(
                    header_ ?: throw Util.missingProperty("header_", "response_header", reader),
                    deviceInfo ?: throw Util.missingProperty("deviceInfo", "device_information",
                        reader),
                    deletedAssetUuids ?: throw Util.missingProperty("deletedAssetUuids",
                        "delete_asset", reader),
                    usedMddQuota ?: throw Util.missingProperty("usedMddQuota", "usedMddQuota",
                        reader),
                    maxCopiesAsset ?: throw Util.missingProperty("maxCopiesAsset", "mca", reader),
                    maxDownloadDevices ?: throw Util.missingProperty("maxDownloadDevices", "mdd",
                        reader),
                    maxDownloads ?: throw Util.missingProperty("maxDownloads", "mpd", reader),
                    maxDownloadsAccount ?: throw Util.missingProperty("maxDownloadsAccount", "mda",
                        reader),
                    maxAssetDownload ?: throw Util.missingProperty("maxAssetDownload", "mad",
                        reader),
                    maxOfflineTime ?: throw Util.missingProperty("maxOfflineTime", "moff", reader),
                    expireAferDownload ?: throw Util.missingProperty("expireAferDownload", "ead",
                        reader),
                    expireAfterPlay ?: throw Util.missingProperty("expireAfterPlay", "eap", reader),
                    requestPermissionOnQueue ?: throw
                        Util.missingProperty("requestPermissionOnQueue", "rpq", reader),
                    appLaunchFrequency ?: throw
                        Util.missingProperty("appLaunchFrequency", "app_launch_frequency", reader),
                    licenseKey ?: throw Util.missingProperty("licenseKey", "license_key", reader),
                    licenseSignature ?: throw Util.missingProperty("licenseSignature",
                        "license_signature", reader),
                    playMetricsCollectOptOut ?: throw
                        Util.missingProperty("playMetricsCollectOptOut",
                        "playback_metrics_collection_opt_out", reader),
                    playAssureABPlaybackPct ?: throw
                        Util.missingProperty("playAssureABPlaybackPct",
                        "play_assure_ab_playback_percentage", reader),
                    playAssureProcessingMode ?: throw
                        Util.missingProperty("playAssureProcessingMode",
                        "play_assure_processing_mode", reader),
                    playAssureLookaheadMaxSegmentCount ?: throw
                        Util.missingProperty("playAssureLookaheadMaxSegmentCount",
                        "play_assure_lookahead_maximum_segment_download_count", reader),
                    playAssureLookaheadBackupLevel ?: throw
                        Util.missingProperty("playAssureLookaheadBackupLevel",
                        "play_assure_lookahead_backup_level", reader),
                    playAssurePlayerBackupLevel ?: throw
                        Util.missingProperty("playAssurePlayerBackupLevel",
                        "play_assure_player_backup_level", reader),
                    cached ?: throw Util.missingProperty("cached", "cached", reader),
                    remoteWipe,
                    eventMaxDefer,
                    eventMaxBuffer,
                    mask0,
                    null,
            )
        }
    }

    /**
     * Writes all 26 keys every time, including event_max_defer and event_max_buffer even when they
     * hold SyncResponse's default values.
     */
    override fun toJson(writer: JsonWriter, value_: SyncResponse?) {
        // Null is rejected instead of being written as JSON null; only an adapter wrapped by
        // nullSafe() deals with null before reaching this point.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every name call below must be followed by exactly one value write, which the matching
        // delegate adapter performs.
        writer.beginObject()
        // Keys are written in the options order, so adding a property means updating this list,
        // the options table and fromJson's branches together.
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
        // remoteWipe may be null. The pair is then written as null or dropped, depending on the
        // writer's serializeNulls setting, and fromJson reads either form back as null.
        nullableBooleanAdapter.toJson(writer, value_.remoteWipe)
        writer.name("event_max_defer")
        intAdapter.toJson(writer, value_.eventMaxDefer)
        writer.name("event_max_buffer")
        intAdapter.toJson(writer, value_.eventMaxBuffer)
        writer.endObject()
    }
}
