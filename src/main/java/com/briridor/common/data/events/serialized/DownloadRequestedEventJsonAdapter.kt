/*
 * Converts a DownloadRequestedEvent to and from a flat JSON object whose snake_case keys are
 * listed in options, using per-type adapters taken from the Moshi instance passed in. fromJson
 * matches each key to its position in options and stores the value in a local. For certain
 * properties it also clears a bit in mask0 or mask1. After the object ends, the masks decide
 * between calling the constructor directly and reflectively invoking the constructor that applies
 * defaults; that constructor is looked up once and cached in constructorRef. toJson writes every
 * property back under the same keys in the same order. A required value that is null in the JSON,
 * or absent from it, raises an exception instead of producing an object.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * JSON adapter that reads and writes [DownloadRequestedEvent].
 */
class DownloadRequestedEventJsonAdapter(moshi: Moshi) : JsonAdapter<DownloadRequestedEvent>() {
    /**
     * Order matters: selectName returns the position of the matched key in this list, and the when
     * branches 0 to 35 in fromJson depend on that position, so inserting or reordering a key means
     * renumbering every later branch.
     */
    private val options = JsonReader.Options.of("asset_id",
        "asset_uuid",
        "ads_required",
        "ads_provider",
        "asset_audio_languages",
        "asset_audio_codecs",
        "asset_cc_languages",
        "asset_create_reason",
        "asset_expiry_date",
        "asset_expiry_after_download",
        "asset_expiry_after_play",
        "asset_manifest_file_url",
        "asset_protection_type",
        "asset_request_audio_bitrate",
        "asset_request_video_bitrate",
        "asset_selected_audio_bitrate",
        "asset_selected_video_bitrate",
        "asset_selected_video_bitrate_selection_type",
        "asset_type",
        "asset_resolutions",
        "asset_selected_resolution",
        "asset_fastplay",
        "event",
        "uuid",
        "timestamp",
        "user_id",
        "application_state",
        "device_type",
        "operating_system",
        "bearer",
        "device_id",
        "external_device_id",
        "device_created",
        "user_created",
        "client_version",
        "platform")

    /**
     * Shared by all nullable Long properties, the three expiry fields and three of the four
     * bitrates; it is requested for the boxed Long type, unlike longAdapter, and fromJson treats
     * its result as nullable.
     */
    private val nullableLongAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaObjectType, emptySet(),
        "assetExpiryDate")

    /**
     * Used for every String property that must not be null, not only assetId named in the lookup;
     * nulls are rejected by the unexpectedNull checks in fromJson, not by this field.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "assetId")

    /**
     * Same String type as stringAdapter, kept apart so the optional properties asset_uuid,
     * asset_resolutions and external_device_id are read through it without an unexpectedNull
     * check.
     */
    private val nullableStringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "assetUuid")

    /**
     * Primitive int adapter for every required Int property, from ads_required through platform;
     * each caller turns a null result into an exception.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(), "adsRequired")

    /**
     * Primitive long adapter for the required Long properties: asset_request_video_bitrate,
     * timestamp, device_created and user_created.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType, emptySet(),
        "assetRequestVideoBitrate")

    /**
     * Only asset_selected_video_bitrate_selection_type uses this boxed Int adapter, the one Int
     * property that may be null.
     */
    private val nullableIntAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaObjectType, emptySet(),
        "assetSelectedVideoBitrateSelectionType")

    @Volatile
    private var constructorRef: Constructor<DownloadRequestedEvent>? = null

    override fun toString(): String = "GeneratedJsonAdapter(DownloadRequestedEvent)"


    /**
     * Keys may arrive in any order, unknown keys are ignored, and a key that appears twice keeps
     * the last value read. Required properties are checked twice: a JSON null fails inside the
     * loop with unexpectedNull, and a missing key fails after the loop with missingProperty.
     */
    override fun fromJson(reader: JsonReader): DownloadRequestedEvent {
        // A cleared bit marks a defaulted constructor parameter that was read from the JSON
        var mask0 = -1
        // Bit n of mask0 stands for constructor parameter n, and bit n of mask1 for parameter 32 +
        // n, so external_device_id (parameter 32) is bit 0 here; both masks start with every bit
        // set.
        var mask1 = -1
        reader.beginObject()
        // Required locals stay null only when their key is absent, because a JSON null for them
        // throws while reading; optional locals can be null for either reason.
        var assetId: String? = null
        var assetUuid: String? = null
        var adsRequired: Int? = null
        var adsProvider: Int? = null
        var assetAudioLanguages: String? = null
        var assetAudioCodecs: String? = null
        var assetCCLanguages: String? = null
        var assetCreateReason: Int? = null
        var assetExpiryDate: Long? = null
        var assetExpiryAfterDownload: Long? = null
        var assetExpiryAfterPlay: Long? = null
        var assetManifestFileUrl: String? = null
        var assetProtectionType: Int? = null
        var assetRequestAudioBitrate: Long? = null
        var assetRequestVideoBitrate: Long? = null
        var assetSelectedAudioBitrate: Long? = null
        var assetSelectedVideoBitrate: Long? = null
        var assetSelectedVideoBitrateSelectionType: Int? = null
        var assetType: Int? = null
        var assetResolutions: String? = null
        var assetSelectedResolution: String? = null
        var assetFastPlay: Int? = null
        // Primitive locals start at zero; if their key is missing the zero is still passed, but
        // their mask bit stays set, so the reflective constructor applies the default instead.
        var event: Int = 0
        var uuid: String? = null
        var timestamp: Long = 0L
        var userId: String? = null
        var appState: Int = 0
        var deviceType: String? = null
        var os: String? = null
        var bearer: Int = 0
        var deviceId: String? = null
        var externalDeviceId: String? = null
        var deviceCreated: Long = 0L
        var userCreated: Long = 0L
        var clientVersion: String? = null
        var platform: Int = 0

        // hasNext turns false at the closing brace, and each iteration consumes exactly one name
        // and its value.
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // The name matched nothing in options, so both the name and its whole value,
                    // including any nested array or object, are skipped.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // assetId has no mask bit: the branch only rejects an explicit null, and an
                    // absent key is left to the missingProperty check after the loop.
                    assetId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("assetId",
                        "asset_id",
                        reader)

                }
                // Optional, and read without a mask change, so bit 1 stays set; the fast-path
                // check expects all of bits 0 to 7 to be set.
                1 ->
                    assetUuid = nullableStringAdapter.fromJson(reader)

                2 -> {
                    adsRequired = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("adsRequired",
                        "ads_required",
                        reader)

                }
                3 -> {
                    adsProvider = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("adsProvider",
                        "ads_provider",
                        reader)

                }
                4 -> {
                    assetAudioLanguages = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("assetAudioLanguages",
                        "asset_audio_languages",
                        reader)

                }
                5 -> {
                    assetAudioCodecs = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("assetAudioCodecs",
                        "asset_audio_codecs",
                        reader)

                }
                6 -> {
                    assetCCLanguages = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("assetCCLanguages",
                        "asset_cc_languages",
                        reader)

                }
                7 -> {
                    assetCreateReason = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("assetCreateReason",
                        "asset_create_reason",
                        reader)

                }
                8 -> {
                    // Clearing bit 8 (0xfffffeff is every bit except 0x100) records that parameter
                    // 8 came from the JSON even when its value is null, so the default is not
                    // applied; branches 9 and 10 do the same for bits 9 and 10.
                    assetExpiryDate = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffeff.toInt()
                }
                9 -> {
                    assetExpiryAfterDownload = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffdff.toInt()
                }
                10 -> {
                    assetExpiryAfterPlay = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffbff.toInt()
                }
                11 -> {
                    assetManifestFileUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("assetManifestFileUrl",
                        "asset_manifest_file_url",
                        reader)

                }
                12 -> {
                    assetProtectionType = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("assetProtectionType",
                        "asset_protection_type",
                        reader)

                }
                13 -> {
                    assetRequestAudioBitrate = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffdfff.toInt()
                }
                14 -> {
                    // Required and primitive, so this branch clears no bit; bit 14 is one of the
                    // bits expected to remain set.
                    assetRequestVideoBitrate = longAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("assetRequestVideoBitrate",
                                "asset_request_video_bitrate",
                                reader)
                }
                15 -> {
                    assetSelectedAudioBitrate = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffff7fff.toInt()
                }
                16 -> {
                    assetSelectedVideoBitrate = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffeffff.toInt()
                }
                17 -> {
                    // No bit is cleared here, unlike the neighbouring nullable fields, so bit 17
                    // stays set in mask0 and is also set in the expected value 0xb658ff.
                    assetSelectedVideoBitrateSelectionType = nullableIntAdapter.fromJson(reader)
                }
                18 -> {
                    assetType = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("assetType",
                        "asset_type",
                        reader)

                }
                19 -> {
                    // Optional String with a mask bit: clearing bit 19 keeps an explicit null from
                    // being replaced by the default.
                    assetResolutions = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfff7ffff.toInt()
                }

                20 -> {
                    assetSelectedResolution = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("assetSelectedResolution",
                        "asset_selected_resolution",
                        reader)

                }
                21 -> {
                    assetFastPlay = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("assetFastplay",
                        "asset_fastplay",
                        reader)

                }
                22 -> {
                    event = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("event", "event",
                        reader)

                    // event is bit 22; branches 22 to 30 clear their bit only after a non-null
                    // read succeeds, so a cleared bit also guarantees that the local holds a real
                    // value.
                    mask0 = mask0 and 0xffbfffff.toInt()
                }
                23 -> {
                    uuid = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("uuid", "uuid",
                        reader)

                    // uuid jumps to bit 24 because constructor parameter 23 is a String that no
                    // JSON key fills; its bit is never cleared, so it always takes its default.
                    mask0 = mask0 and 0xfeffffff.toInt()
                }
                24 -> {
                    timestamp = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timestamp",
                        "timestamp",
                        reader)

                    mask0 = mask0 and 0xfdffffff.toInt()
                }
                25 -> {
                    userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId",
                        "user_id",
                        reader)

                    mask0 = mask0 and 0xfbffffff.toInt()
                }
                26 -> {
                    appState = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appState",
                        "application_state",
                        reader)

                    mask0 = mask0 and 0xf7ffffff.toInt()
                }
                27 -> {
                    deviceType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceType",
                        "device_type",
                        reader)

                    mask0 = mask0 and 0xefffffff.toInt()
                }
                28 -> {
                    os = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("os",
                        "operating_system",
                        reader)

                    mask0 = mask0 and 0xdfffffff.toInt()
                }
                29 -> {
                    bearer = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bearer",
                        "bearer",
                        reader)

                    mask0 = mask0 and 0xbfffffff.toInt()
                }
                30 -> {
                    deviceId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceId",
                        "device_id",
                        reader)

                    // 0x7fffffff already fits in an Int, so no toInt is needed; it clears the sign
                    // bit, which is bit 31, for deviceId.
                    mask0 = mask0 and 0x7fffffff
                }
                31 -> {
                    externalDeviceId = nullableStringAdapter.fromJson(reader)
                    // From here on the bits go into mask1: external_device_id is parameter 32 at
                    // bit 0, and platform ends at bit 4 (0xffffffef).
                    mask1 = mask1 and 0xfffffffe.toInt()
                }
                32 -> {
                    deviceCreated = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "deviceCreated",
                        "device_created",
                        reader)

                    mask1 = mask1 and 0xfffffffd.toInt()
                }
                33 -> {
                    userCreated = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userCreated",
                        "user_created",
                        reader)

                    mask1 = mask1 and 0xfffffffb.toInt()
                }
                34 -> {
                    clientVersion = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("clientVersion",
                        "client_version",
                        reader)

                    mask1 = mask1 and 0xfffffff7.toInt()
                }
                35 -> {
                    platform = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("platform",
                        "platform",
                        reader)

                    mask1 = mask1 and 0xffffffef.toInt()
                }
            }
        }
        // Consumes the closing brace before any missing-property check runs, so those checks see
        // every key the object held.
        reader.endObject()
        // Fast path: the masks match only when every bit that any branch can clear has been
        // cleared. mask0 then keeps bits 0-7, 11, 12, 14, 17, 18, 20, 21 and 23, which sum to 0xff
        // + 0x5800 + 0x360000 + 0x800000 = 0xb658ff. mask1 keeps every bit except bits 0-4, which
        // gives 0xffffffe0. In that case uuid and the other Strings from event onward were read
        // non-null, so casts such as uuid as String cannot fail.
        if (mask0 == 0xb658ff && mask1 == 0xffffffe0.toInt()) {
            // All defaulted properties were read, call the constructor directly
            return DownloadRequestedEvent(assetId = assetId
                    ?: throw Util.missingProperty("assetId",
                        "asset_id",
                        reader), assetUuid = assetUuid,
                adsRequired = adsRequired ?: throw Util.missingProperty("adsRequired",
                    "ads_required",
                    reader), adsProvider = adsProvider ?: throw Util.missingProperty("adsProvider",
                        "ads_provider",
                        reader), assetAudioLanguages = assetAudioLanguages ?: throw Util.missingProperty("assetAudioLanguages",
                        "asset_audio_languages",
                        reader), assetAudioCodecs = assetAudioCodecs ?: throw Util.missingProperty("assetAudioCodecs",
                        "asset_audio_codecs",
                        reader), assetCCLanguages = assetCCLanguages ?: throw Util.missingProperty("assetCCLanguages",
                        "asset_cc_languages",
                        reader), assetCreateReason = assetCreateReason ?: throw Util.missingProperty(
                        "assetCreateReason",
                        "asset_create_reason",
                        reader), assetExpiryDate = assetExpiryDate,
                assetExpiryAfterDownload = assetExpiryAfterDownload, assetExpiryAfterPlay = assetExpiryAfterPlay,
                assetManifestFileUrl = assetManifestFileUrl ?: throw Util.missingProperty(
                        "assetManifestFileUrl",
                        "asset_manifest_file_url",
                        reader), assetProtectionType = assetProtectionType ?: throw Util.missingProperty(
                        "assetProtectionType",
                        "asset_protection_type",
                        reader), assetRequestAudioBitrate = assetRequestAudioBitrate,
                assetRequestVideoBitrate = assetRequestVideoBitrate ?: throw Util.missingProperty(
                        "assetRequestVideoBitrate",
                        "asset_request_video_bitrate",
                        reader), assetSelectedAudioBitrate = assetSelectedAudioBitrate,
                assetSelectedVideoBitrate = assetSelectedVideoBitrate, assetSelectedVideoBitrateSelectionType = assetSelectedVideoBitrateSelectionType,
                assetType = assetType ?: throw Util.missingProperty("assetType",
                    "asset_type",
                    reader), assetResolutions = assetResolutions,
                assetSelectedResolution = assetSelectedResolution ?: throw Util.missingProperty(
                        "assetSelectedResolution",
                        "asset_selected_resolution",
                        reader),
                assetFastplay = assetFastPlay ?: throw Util.missingProperty("assetFastplay",
                    "asset_fastplay",
                    reader), event = event,
                uuid = uuid as String,
                timestamp = timestamp,
                userId = userId as String,
                appState = appState,
                deviceType = deviceType as String,
                os = os as String,
                bearer = bearer,
                deviceId = deviceId as String,
                externalDeviceId = externalDeviceId,
                deviceCreated = deviceCreated,
                userCreated = userCreated,
                clientVersion = clientVersion as String,
                platform = platform)
        } else {
            // Reflectively invoke the synthetic constructor with defaults
            @Suppress("UNCHECKED_CAST")
            val constructor = constructorRef ?: DownloadRequestedEvent::class.java.getDeclaredConstructor(String::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                String::class.java,
                String::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Long::class.javaObjectType,
                Long::class.javaObjectType,
                Long::class.javaObjectType,
                String::class.java,
                Int::class.javaPrimitiveType,
                Long::class.javaObjectType,
                Long::class.javaPrimitiveType,
                Long::class.javaObjectType,
                Long::class.javaObjectType,
                Int::class.javaObjectType,
                Int::class.javaPrimitiveType,
                String::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                String::class.java,
                String::class.java,
                Long::class.javaPrimitiveType,
                String::class.java,
                Int::class.javaPrimitiveType,
                String::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                String::class.java,
                String::class.java,
                Long::class.javaPrimitiveType,
                Long::class.javaPrimitiveType,
                String::class.java,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
            // Slow path, used when some defaulted property was absent. The lookup above runs only
            // while constructorRef is empty, and its signature lists the 37 properties in order,
            // then two Int masks, then the marker class. Required values still throw
            // missingProperty. The null after event fills parameter 23. Each defaulted parameter
            // whose bit is still set gets its default instead of the value passed; for example,
            // JSON without timestamp leaves bit 25 set, so the 0L passed here is ignored. The
            // final null fills the marker slot.
            return constructor.newInstance(assetId ?: throw Util.missingProperty("assetId",
                    "asset_id",
                    reader),
                    assetUuid,
                    adsRequired ?: throw Util.missingProperty("adsRequired",
                        "ads_required",
                        reader),
                    adsProvider ?: throw Util.missingProperty("adsProvider",
                        "ads_provider",
                        reader),
                    assetAudioLanguages ?: throw Util.missingProperty("assetAudioLanguages",
                        "asset_audio_languages",
                        reader),
                    assetAudioCodecs ?: throw Util.missingProperty("assetAudioCodecs",
                        "asset_audio_codecs",
                        reader),
                    assetCCLanguages ?: throw Util.missingProperty("assetCCLanguages",
                        "asset_cc_languages",
                        reader),
                    assetCreateReason ?: throw Util.missingProperty("assetCreateReason",
                        "asset_create_reason",
                        reader),
                    assetExpiryDate,
                    assetExpiryAfterDownload,
                    assetExpiryAfterPlay,
                    assetManifestFileUrl ?: throw Util.missingProperty("assetManifestFileUrl",
                        "asset_manifest_file_url",
                        reader),
                    assetProtectionType ?: throw Util.missingProperty("assetProtectionType",
                        "asset_protection_type",
                        reader),
                    assetRequestAudioBitrate,
                    assetRequestVideoBitrate ?: throw Util.missingProperty(
                        "assetRequestVideoBitrate",
                        "asset_request_video_bitrate",
                        reader),
                    assetSelectedAudioBitrate,
                    assetSelectedVideoBitrate,
                    assetSelectedVideoBitrateSelectionType,
                    assetType ?: throw Util.missingProperty("assetType",
                        "asset_type",
                        reader),
                    assetResolutions,
                    assetSelectedResolution ?: throw Util.missingProperty(
                        "assetSelectedResolution",
                        "asset_selected_resolution",
                        reader),
                    assetFastPlay ?: throw Util.missingProperty("assetFastplay",
                        "asset_fastplay",
                        reader),
                    event,
                    null,
                    uuid,
                    timestamp,
                    userId,
                    appState,
                    deviceType,
                    os,
                    bearer,
                    deviceId,
                    externalDeviceId,
                    deviceCreated,
                    userCreated,
                    clientVersion,
                    platform,
                    mask0,
                    mask1,
                    null)
        }
    }

    /**
     * Writes all 36 keys in the same order as options, each through the adapter fromJson uses for
     * it; masks and defaults play no part here, so a property is written even when it equals its
     * default.
     */
    override fun toJson(writer: JsonWriter, value_: DownloadRequestedEvent?) {
        // This adapter cannot write a null event itself; the message points callers to nullSafe(),
        // which deals with the null before this method runs.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("asset_id")
        stringAdapter.toJson(writer, value_.assetId)
        writer.name("asset_uuid")
        // assetUuid may be null, so it goes through nullableStringAdapter, while stringAdapter is
        // kept for the required Strings.
        nullableStringAdapter.toJson(writer, value_.assetUuid)
        writer.name("ads_required")
        intAdapter.toJson(writer, value_.adsRequired)
        writer.name("ads_provider")
        intAdapter.toJson(writer, value_.adsProvider)
        writer.name("asset_audio_languages")
        stringAdapter.toJson(writer, value_.assetAudioLanguages)
        writer.name("asset_audio_codecs")
        stringAdapter.toJson(writer, value_.assetAudioCodecs)
        writer.name("asset_cc_languages")
        stringAdapter.toJson(writer, value_.assetCCLanguages)
        writer.name("asset_create_reason")
        intAdapter.toJson(writer, value_.assetCreateReason)
        writer.name("asset_expiry_date")
        nullableLongAdapter.toJson(writer, value_.assetExpiryDate)
        writer.name("asset_expiry_after_download")
        nullableLongAdapter.toJson(writer, value_.assetExpiryAfterDownload)
        writer.name("asset_expiry_after_play")
        nullableLongAdapter.toJson(writer, value_.assetExpiryAfterPlay)
        writer.name("asset_manifest_file_url")
        stringAdapter.toJson(writer, value_.assetManifestFileUrl)
        writer.name("asset_protection_type")
        intAdapter.toJson(writer, value_.assetProtectionType)
        writer.name("asset_request_audio_bitrate")
        nullableLongAdapter.toJson(writer, value_.assetRequestAudioBitrate)
        writer.name("asset_request_video_bitrate")
        // asset_request_video_bitrate is the one required bitrate and uses the primitive adapter;
        // the other three bitrates go through nullableLongAdapter.
        longAdapter.toJson(writer, value_.assetRequestVideoBitrate)
        writer.name("asset_selected_audio_bitrate")
        nullableLongAdapter.toJson(writer, value_.assetSelectedAudioBitrate)
        writer.name("asset_selected_video_bitrate")
        nullableLongAdapter.toJson(writer, value_.assetSelectedVideoBitrate)
        writer.name("asset_selected_video_bitrate_selection_type")
        nullableIntAdapter.toJson(writer, value_.assetSelectedVideoBitrateSelectionType)
        writer.name("asset_type")
        intAdapter.toJson(writer, value_.assetType)
        writer.name("asset_resolutions")
        nullableStringAdapter.toJson(writer, value_.assetResolutions)
        writer.name("asset_selected_resolution")
        stringAdapter.toJson(writer, value_.assetSelectedResolution)
        writer.name("asset_fastplay")
        intAdapter.toJson(writer, value_.assetFastplay)
        writer.name("event")
        // The keys from event to platform match branches 22 to 35 in fromJson, each of which
        // clears a mask bit when read.
        intAdapter.toJson(writer, value_.event)
        writer.name("uuid")
        stringAdapter.toJson(writer, value_.uuid)
        writer.name("timestamp")
        longAdapter.toJson(writer, value_.timestamp)
        writer.name("user_id")
        stringAdapter.toJson(writer, value_.userId)
        writer.name("application_state")
        intAdapter.toJson(writer, value_.appState)
        writer.name("device_type")
        stringAdapter.toJson(writer, value_.deviceType)
        writer.name("operating_system")
        stringAdapter.toJson(writer, value_.os)
        writer.name("bearer")
        intAdapter.toJson(writer, value_.bearer)
        writer.name("device_id")
        stringAdapter.toJson(writer, value_.deviceId)
        writer.name("external_device_id")
        // The only nullable field in this final block, matching the optional read in branch 31.
        nullableStringAdapter.toJson(writer, value_.externalDeviceId)
        writer.name("device_created")
        longAdapter.toJson(writer, value_.deviceCreated)
        writer.name("user_created")
        longAdapter.toJson(writer, value_.userCreated)
        writer.name("client_version")
        stringAdapter.toJson(writer, value_.clientVersion)
        writer.name("platform")
        intAdapter.toJson(writer, value_.platform)
        // Closes the object; no key outside options is ever written, so output read back by
        // fromJson never reaches the skip branch.
        writer.endObject()
    }
}
