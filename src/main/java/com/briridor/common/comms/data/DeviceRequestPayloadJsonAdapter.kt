/*
 * Converts a device request payload between JSON and DeviceRequestPayload. fromJson reads
 * download_settings, nick_name and request_header in one pass, and a bit mask records whether
 * download_settings was seen. That mask chooses between the plain constructor and a reflective
 * call to the Kotlin default-argument constructor, which is looked up once and cached. nick_name
 * and request_header are then assigned as properties, each only if its key was read. toJson writes
 * all three keys back in table order.
 */
package com.briridor.common.comms.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class DeviceRequestPayloadJsonAdapter(moshi: Moshi) :
    JsonAdapter<DeviceRequestPayload>() {

    private val options: JsonReader.Options =
        JsonReader.Options.of("download_settings", "nick_name", "request_header")

    /**
     * This adapter is nullable, so a JSON null for download_settings reaches the constructor as
     * null rather than being rejected.
     */
    private val downloadSettingsAdapter: JsonAdapter<DownloadSettingsRequestInfo?> =
        moshi.adapter(DownloadSettingsRequestInfo::class.java, setOf(), "downloadSettings")

    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, setOf(), "nickname")

    private val mutableMapAdapter: JsonAdapter<MutableMap<String, Any>> =
        moshi.adapter(
            Types.newParameterizedType(
                kotlin.collections.MutableMap::class.java,
                String::class.java,
                Any::class.java
            ),
            setOf(),
            "request_header"
        )

    /**
     * Holds the reflective constructor after its first lookup. Volatile makes the stored value
     * visible to other threads. Two threads racing on the first call may each look it up, and
     * either result can be kept.
     */
    @Volatile
    private var constructorRef: Constructor<DeviceRequestPayload>? = null

    override fun toString(): String {
        return buildString(capacity = 42) {
            append("GeneratedJsonAdapter(").append("DeviceRequestPayload").append(')')
        }
    }

    override fun fromJson(reader: JsonReader): DeviceRequestPayload {
        var downloadSettings: DownloadSettingsRequestInfo? = null
        var nickname: String? = null
        // A separate flag is needed because null is a valid nickname. A JSON null must still
        // overwrite the object's own value, while an absent key must leave it alone.
        var nicknameSet = false
        var requestHeader: MutableMap<String, Any>? = null
        // Each set bit marks a constructor parameter that keeps its default value
        var `-mask0` = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    downloadSettings = downloadSettingsAdapter.fromJson(reader)
                    // Clearing bit 1 marks the second constructor parameter as supplied: -1 and ~2
                    // gives -3.
                    `-mask0` = `-mask0` and (1 shl 1).inv()
                }
                1 -> {
                    nickname = stringAdapter.fromJson(reader)
                    nicknameSet = true
                }
                2 -> {
                    requestHeader = mutableMapAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "request_header",
                            "request_header",
                            reader
                        )
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        val result: DeviceRequestPayload
        // A mask of -3 means only download_settings was supplied, so the ordinary constructor can
        // fill in its other defaults. If the key never appeared the mask stays -1, which takes the
        // reflective path.
        if (`-mask0` == (1 shl 1).inv()) {
            result = DeviceRequestPayload(downloadSettings = downloadSettings)
        } else {
            // The signature lists the String and DownloadSettingsRequestInfo parameters, then the
            // int mask, then the marker type Kotlin adds to constructors with default arguments.
            val localConstructorRef = constructorRef
                ?: DeviceRequestPayload::class.java.getDeclaredConstructor(
                    String::class.java,
                    DownloadSettingsRequestInfo::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also { constructorRef = it }
            // Passing null for the String with mask bit 0 still set makes the constructor use that
            // parameter's default. With a mask of -1, both parameters take their defaults and the
            // null downloadSettings is ignored.
            result = localConstructorRef.newInstance(
                null,
                downloadSettings,
                `-mask0`,
                null
            )
        }
        if (nicknameSet) {
            result.nickname = nickname
        }
        // An absent request_header keeps the constructor's value. A JSON null for it has already
        // thrown while reading.
        result.request_header = requestHeader ?: result.request_header
        return result
    }

    /**
     * A null nickname still goes through the adapter, so whether nick_name appears in the output
     * depends on the writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value_: DeviceRequestPayload?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("download_settings")
        downloadSettingsAdapter.toJson(writer, value_.downloadSettings)
        writer.name("nick_name")
        stringAdapter.toJson(writer, value_.nickname)
        writer.name("request_header")
        mutableMapAdapter.toJson(writer, value_.request_header)
        writer.endObject()
    }
}
