/*
 * Converts AdsDownloadCompleteEvent to and from a JSON object with Moshi, mapping snake_case keys
 * onto the event's properties. Reading walks the object once, sends each known key to a per-type
 * adapter, and records in a bit mask which defaultable properties appeared. When all of them
 * appeared, the constructor is called directly. Otherwise a reflectively found constructor that
 * also takes the mask is used, so absent properties keep their defaults, and that constructor is
 * cached across calls. Writing emits all nineteen keys in a fixed order.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Apart from the cached constructor the adapter keeps no state between calls, and the Moshi
 * instance is used only here to fetch the String and primitive adapters.
 */
internal class AdsDownloadCompleteEventJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<AdsDownloadCompleteEvent>() {
    /**
     * The position of each name is the index selectName returns, and fromJson's when branches are
     * keyed by those indices, so adding, removing or reordering a name means shifting the matching
     * branch too; for example "bearer" sits at index 12 and is handled by branch 12.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "asset_id",
            "asset_uuid",
            "ads_provider",
            "ads_total_size_in_bytes",
            "ads_total_duration_seconds",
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
            "platform",
        )

    /**
     * One adapter per value type is shared by every property of that type, whatever name is passed
     * as the last argument. Non-null reads through it still need the explicit null check in
     * fromJson, which turns a JSON null into an unexpectedNull error naming both the property and
     * the JSON key.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "assetId")
    /**
     * Used for asset_uuid and external_device_id, the only two keys whose JSON null is stored
     * rather than raising an error.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "assetUuid")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "adsProvider")
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "adsTotalBytes")
    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java, emptySet(), "adsTotalDurationSeconds")

    /**
     * Looked up lazily in the fallback branch of fromJson and reused afterwards; Volatile makes a
     * stored reference visible to other threads, and if two threads race, both look it up and
     * store an equivalent constructor.
     */
    @Volatile private var constructorRef: Constructor<AdsDownloadCompleteEvent>? = null

    /**
     * The capacity is the length of the literal, which equals the length of the string assembled
     * below, so the builder never has to grow.
     */
    override fun toString(): String = "GeneratedJsonAdapter(AdsDownloadCompleteEvent)".length.let { capacity ->
        StringBuilder(capacity)
            .append("GeneratedJsonAdapter(")
            .append("AdsDownloadCompleteEvent")
            .append(')')
            .toString()
    }

    /**
     * Returns a new event or throws; neither branch returns null despite the nullable return type.
     * A required key still missing at the end raises missingProperty, and a JSON null for a
     * non-null key raises unexpectedNull as soon as it is read.
     */
    override fun fromJson(reader: JsonReader): AdsDownloadCompleteEvent? {
        // The five locals marked required have no default to fall back on, start as null, are
        // checked only when the object is built and are never tracked in the mask.
        var assetId: String? = null // required
        var assetUuid: String? = null
        var adsProvider: Int? = null // required
        var adsTotalBytes: Long? = null // required
        var adsTotalDurationSeconds: Double? = null // required
        // Defaultable Int and Long locals start at zero rather than null because they are passed
        // positionally to Constructor.newInstance even when their key is absent, and null cannot
        // be unboxed into a primitive parameter; the constructor ignores the passed value whenever
        // that parameter's mask bit is still set.
        var event: Int? = 0
        var uuid: String? = null
        var timestamp: Long? = 0L
        var userId: String? = null
        var appState: Int? = 0
        var deviceType: String? = null
        var deviceId: String? = null
        var externalDeviceId: String? = null
        var deviceCreated: Long? = 0
        var userCreated: Long? = 0
        var clientVersion: String? = null
        var bearer: Int? = 0
        var os: String? = null
        var platform: Int? = 0
        // Starts with every bit set, and each defaultable key that is read clears the bit of its
        // constructor parameter position, not of its options index: event is parameter 5 and
        // clears 0x20, operating_system is option 11 but parameter 12 and clears 0x1000, platform
        // is parameter 19 and clears 0x80000. A set bit tells the defaults constructor to use that
        // parameter's default.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // Keys may arrive in any order; a repeated key overwrites the earlier value and clears
            // the same bit again, so the last occurrence wins.
            when (reader.selectName(options)) {
                -1 -> {
                    // An unknown key is consumed together with its whole value, nested content
                    // included, so the reader stays aligned on the next name.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null is rejected here at read time, and the reader is passed so the
                    // error can report where in the input the null was found.
                    assetId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "assetId",
                        "asset_id",
                        reader,
                    )
                }
                1 -> {
                    // Unlike external_device_id below, this key clears no mask bit, so an explicit
                    // null and an absent key leave the local null alike.
                    assetUuid = nullableStringAdapter.fromJson(reader)
                }
                2 -> {
                    adsProvider = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "adsProvider",
                        "ads_provider",
                        reader,
                    )
                }
                3 -> {
                    adsTotalBytes = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "adsTotalBytes",
                        "ads_total_size_in_bytes",
                        reader,
                    )
                }
                4 -> {
                    adsTotalDurationSeconds =
                        doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "adsTotalDurationSeconds",
                            "ads_total_duration_seconds",
                            reader,
                        )
                }
                5 -> {
                    event = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "event",
                        "event",
                        reader,
                    )
                    // Clearing the bit marks event as present, so the value read here is used
                    // instead of the constructor's default.
                    mask = mask and 0x00000020.inv()
                }
                6 -> {
                    uuid = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "uuid",
                        "uuid",
                        reader,
                    )
                    mask = mask and 0x00000080.inv()
                }
                7 -> {
                    timestamp = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "timestamp",
                        "timestamp",
                        reader,
                    )
                    mask = mask and 0x00000100.inv()
                }
                8 -> {
                    userId = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "userId",
                        "user_id",
                        reader,
                    )
                    mask = mask and 0x00000200.inv()
                }
                9 -> {
                    appState = this.intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "appState",
                        "application_state",
                        reader,
                    )
                    mask = mask and 0x00000400.inv()
                }
                10 -> {
                    deviceType = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "deviceType",
                        "device_type",
                        reader,
                    )
                    mask = mask and 0x00000800.inv()
                }
                11 -> {
                    os = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "os",
                        "operating_system",
                        reader,
                    )
                    mask = mask and 0x00001000.inv()
                }
                12 -> {
                    bearer = this.intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "bearer",
                        "bearer",
                        reader,
                    )
                    mask = mask and 0x00002000.inv()
                }
                13 -> {
                    deviceId = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "deviceId",
                        "device_id",
                        reader,
                    )
                    mask = mask and 0x00004000.inv()
                }
                14 -> {
                    externalDeviceId = this.nullableStringAdapter.fromJson(reader)
                    // The bit is cleared even when the value read is null, so an explicit JSON
                    // null overrides the constructor's default, while an absent key keeps that
                    // default.
                    mask = mask and 0x00008000.inv()
                }
                15 -> {
                    deviceCreated = this.longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "deviceCreated",
                        "device_created",
                        reader,
                    )
                    mask = mask and 0x00010000.inv()
                }
                16 -> {
                    userCreated = this.longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "userCreated",
                        "user_created",
                        reader,
                    )
                    mask = mask and 0x00020000.inv()
                }
                17 -> {
                    clientVersion =
                        this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "clientVersion",
                            "client_version",
                            reader,
                        )
                    mask = mask and 0x00040000.inv()
                }
                18 -> {
                    platform = this.intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "platform",
                        "platform",
                        reader,
                    )
                    mask = mask and 0x00080000.inv()
                }
            }
        }
        // Consumes the closing brace before anything is built, leaving the reader positioned after
        // this object.
        reader.endObject()
        // 0xFFF0005F has bits 0–4, 6 and 20–31 set and bits 5 and 7–19 clear, so it matches only
        // when all fourteen defaultable keys were read; bits 0–4 and 6 are never cleared by the
        // loop. In that case each !! below is on a local that was either assigned a non-null value
        // or started non-null, while the required properties are still checked one by one.
        if (mask == 0xFFF0005F.toInt()) {
            // All parameters required by the canonical constructor are present. Invoke it directly.
            @Suppress("UNCHECKED_CAST")
            return AdsDownloadCompleteEvent(
                assetId = assetId ?: throw Util.missingProperty("assetId", "asset_id", reader),
                assetUuid = assetUuid,
                adsProvider = adsProvider
                    ?: throw Util.missingProperty(
                        "adsProvider",
                        "ads_provider",
                        reader,
                    ),
                adsTotalBytes = adsTotalBytes
                    ?: throw Util.missingProperty(
                        "adsTotalBytes",
                        "ads_total_size_in_bytes",
                        reader,
                    ),
                adsTotalDurationSeconds = adsTotalDurationSeconds
                    ?: throw Util.missingProperty(
                        "adsTotalDurationSeconds",
                        "ads_total_duration_seconds",
                        reader,
                    ),
                event = event!!,
                uuid = uuid!!,
                timestamp = timestamp!!,
                userId = userId!!,
                appState = appState!!,
                deviceType = deviceType!!,
                os = os!!,
                bearer = bearer!!,
                deviceId = deviceId!!,
                externalDeviceId = externalDeviceId,
                deviceCreated = deviceCreated!!,
                userCreated = userCreated!!,
                clientVersion = clientVersion!!,
                platform = platform!!,
            )
        } else {
            // Reached when at least one defaultable key was absent; for example a payload without
            // "platform" leaves bit 19 set, the mask differs from the constant, and the defaults
            // constructor supplies platform.
            val localConstructor: Constructor<AdsDownloadCompleteEvent> =
                this.constructorRef ?: run {
                    // The parameter types follow the same order as the arguments passed below,
                    // including an extra String in seventh position, then an Int carrying the mask
                    // and the marker type that selects Kotlin's defaults constructor. A change to
                    // the event's constructor means updating this list, the argument list and the
                    // bit values together.
                    AdsDownloadCompleteEvent::class.java.getDeclaredConstructor(
                        String::class.java,
                        String::class.java,
                        Int::class.javaPrimitiveType,
                        Long::class.javaPrimitiveType,
                        Double::class.javaPrimitiveType,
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
                        Util.DEFAULT_CONSTRUCTOR_MARKER,
                    ).also { this.constructorRef = it }
                }
            // Arguments are positional: the null after event fills the seventh parameter, which is
            // never read from JSON and whose bit 6 stays set so its default applies; mask is
            // passed unchanged and the last null fills the marker parameter. Required properties
            // are checked here just as on the direct path.
            return localConstructor.newInstance(
                assetId ?: throw Util.missingProperty("assetId", "asset_id", reader),
                assetUuid,
                adsProvider ?: throw Util.missingProperty("adsProvider", "ads_provider", reader),
                adsTotalBytes
                    ?: throw Util.missingProperty("adsTotalBytes", "ads_total_size_in_bytes", reader),
                adsTotalDurationSeconds
                    ?: throw Util.missingProperty(
                        "adsTotalDurationSeconds",
                        "ads_total_duration_seconds",
                        reader,
                    ),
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
                mask,
                null,
            )
        }
    }

    /**
     * Writes every property, the two nullable ones included, under the same keys fromJson reads
     * and in the order of the options list, so reading the output back takes the direct
     * constructor path.
     */
    override fun toJson(
        writer: JsonWriter,
        value_: AdsDownloadCompleteEvent?,
    ) {
        // A null event is rejected instead of written as JSON null; callers who need null output
        // must wrap this adapter with nullSafe.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("asset_id")
        stringAdapter.toJson(writer, value_.assetId)
        writer.name("asset_uuid")
        nullableStringAdapter.toJson(writer, value_.assetUuid)
        writer.name("ads_provider")
        intAdapter.toJson(writer, value_.adsProvider)
        writer.name("ads_total_size_in_bytes")
        longAdapter.toJson(writer, value_.adsTotalBytes)
        writer.name("ads_total_duration_seconds")
        doubleAdapter.toJson(writer, value_.adsTotalDurationSeconds)
        writer.name("event")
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
        nullableStringAdapter.toJson(writer, value_.externalDeviceId)
        writer.name("device_created")
        longAdapter.toJson(writer, value_.deviceCreated)
        writer.name("user_created")
        longAdapter.toJson(writer, value_.userCreated)
        writer.name("client_version")
        stringAdapter.toJson(writer, value_.clientVersion)
        writer.name("platform")
        intAdapter.toJson(writer, value_.platform)
        writer.endObject()
    }
}
