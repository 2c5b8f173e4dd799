/*
 * Converts DownloadStartRequestPayload to and from a JSON object keyed by asset, uuid, asset_mad
 * and request_header. fromJson records in a bit mask which constructor parameters it read. When
 * both asset and uuid were seen, it calls the public constructor; otherwise it calls the Kotlin
 * defaults constructor, found once by reflection and kept in constructorRef. mad and
 * request_header are set afterwards as properties, so missing keys leave their defaults. toJson
 * writes all four keys in a fixed order.
 */
package com.briridor.virtuososdk.backplane.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * JSON adapter for DownloadStartRequestPayload
 * Generated via Moshi codegen
 */
internal class DownloadStartRequestPayloadJsonAdapter(moshi: Moshi) : JsonAdapter<DownloadStartRequestPayload>() {
    
    /**
     * Volatile makes a constructor looked up on one thread visible to others; threads that race
     * here may each look it up, but they store the same constructor.
     */
    @Volatile
    private var constructorRef: Constructor<DownloadStartRequestPayload>? = null

    /**
     * Indexes 0 to 3 map to the when branches in fromJson in exactly this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        DownloadStartRequestPayload.ASSET_TAG,
        DownloadStartRequestPayload.UUID_TAG,
        DownloadStartRequestPayload.ASSET_MAD_TAG,
        "request_header"
    )
    
    /**
     * Both asset and uuid share this adapter because both are non-null strings.
     */
    private val stringAdapter: JsonAdapter<String> = 
        moshi.adapter(String::class.java, emptySet(), "asset")
    
    private val intAdapter: JsonAdapter<Int> = 
        moshi.adapter(Int::class.java, emptySet(), "mad")
    
    private val mutableMapOfStringAnyAdapter: JsonAdapter<MutableMap<String, Any>> = 
        moshi.adapter(
            Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
            emptySet(),
            "request_header"
        )
    
    override fun toString() = "GeneratedJsonAdapter(DownloadStartRequestPayload)".toString()
    
    override fun fromJson(reader: JsonReader): DownloadStartRequestPayload {
        reader.beginObject()
        var asset: String? = null
        var uuid: String? = null
        var mad: Int? = null
        var requestHeader: MutableMap<String, Any>? = null
        // Each set bit marks a constructor parameter that still needs its default; bit 0 is asset
        // and bit 1 is uuid, and -1 starts with every bit set.
        var mask = -1
        
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    asset = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("asset", DownloadStartRequestPayload.ASSET_TAG, reader)
                    // Clears bit 0: -1 and not 1 gives -2.
                    mask = mask and 1.inv()
                }
                1 -> {
                    uuid = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("uuid", DownloadStartRequestPayload.UUID_TAG, reader)
                    // Clears bit 1, so after both keys the mask is -1 and not 1 and not 2, which
                    // is -4.
                    mask = mask and 2.inv()
                }
                // mad leaves the mask alone because both branches below assign it as a property
                // after construction.
                2 -> mad = intAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("mad", DownloadStartRequestPayload.ASSET_MAD_TAG, reader)
                3 -> requestHeader = mutableMapOfStringAnyAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("request_header", "request_header", reader)
                else -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        
        reader.endObject()
        // -4 has only bits 0 and 1 clear, so both locals are non-null and the non-null assertions
        // hold; mad falls back to the constructor default of 0 unless it was read.
        return if (mask == -4) {
            // Both asset and uuid were read; call the constructor directly
            DownloadStartRequestPayload(asset = asset!!, uuid = uuid!!).apply {
                this.mad = mad ?: this.mad
                this.request_header = requestHeader ?: this.request_header
            }
        } else {
            // Some constructor defaults are needed; use the defaults constructor with the mask
            val constructor = this.constructorRef
                ?: DownloadStartRequestPayload::class.java.getDeclaredConstructor(
                    String::class.java,
                    String::class.java,
                    Int::class.java,
                    Int::class.java,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also { this.constructorRef = it }
            // For {"asset":"a"} the mask is -2, so asset is used while bit 1 gives uuid its
            // default. Bit 2 is also still set, so the 0 passed for mad is ignored in favour of
            // its default, and the trailing null fills the marker parameter.
            constructor.newInstance(asset, uuid, 0, mask, null).apply {
                this.mad = mad ?: this.mad
                this.request_header = requestHeader ?: this.request_header
            }
        }
    }
    
    override fun toJson(writer: JsonWriter, value: DownloadStartRequestPayload?) {
        // A null value is refused; a caller that may pass null must wrap this adapter with
        // nullSafe.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name(DownloadStartRequestPayload.ASSET_TAG)
        stringAdapter.toJson(writer, value.asset)
        writer.name(DownloadStartRequestPayload.UUID_TAG)
        stringAdapter.toJson(writer, value.uuid)
        writer.name(DownloadStartRequestPayload.ASSET_MAD_TAG)
        intAdapter.toJson(writer, value.mad)
        writer.name("request_header")
        mutableMapOfStringAnyAdapter.toJson(writer, value.request_header)
        writer.endObject()
    }
}
