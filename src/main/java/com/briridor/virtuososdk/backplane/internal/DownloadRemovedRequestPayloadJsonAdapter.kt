/*
 * Converts DownloadRemovedRequestPayload to and from a JSON object keyed by the assets,
 * assets_detailed and request_header tags. fromJson accepts keys in any order and matches each
 * through options to a branch index. It decodes each value with the matching list or map adapter,
 * and after the object closes it copies only the fields that appeared onto a payload from the
 * no-argument constructor. toJson writes all three keys in one fixed order and uses the same tag
 * constants, so reading and writing agree on names.
 */
package com.briridor.virtuososdk.backplane.internal

import com.briridor.virtuososdk.backplane.data.AssetData
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * JSON adapter for DownloadRemovedRequestPayload
 * Generated via Moshi codegen
 */
internal class DownloadRemovedRequestPayloadJsonAdapter(moshi: Moshi) : JsonAdapter<DownloadRemovedRequestPayload>() {
    
    @Volatile
    private var constructorRef: Constructor<DownloadRemovedRequestPayload>? = null

    /**
     * Index order here must match the when branches in fromJson: 0 is assets, 1 is assets_detailed
     * and 2 is request_header.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        DownloadRemovedRequestPayload.ASSETS_LIST_TAG,
        DownloadRemovedRequestPayload.DETAILED_ASSETS_LIST_TAG,
        "request_header"
    )
    
    private val listOfStringAdapter: JsonAdapter<List<String>> = 
        moshi.adapter(
            Types.newParameterizedType(List::class.java, String::class.java),
            emptySet(),
            "assetList"
        )
    
    private val listOfAssetDataAdapter: JsonAdapter<List<AssetData>> = 
        moshi.adapter(
            Types.newParameterizedType(List::class.java, AssetData::class.java),
            emptySet(),
            "detailedList"
        )
    
    /**
     * Because the values are typed as Any, each header value is decoded as a generic map, list,
     * string, number or boolean, and nested objects come back as maps.
     */
    private val mutableMapOfStringAnyAdapter: JsonAdapter<MutableMap<String, Any>> = 
        moshi.adapter(
            Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
            emptySet(),
            "request_header"
        )
    
    override fun toString() = "GeneratedJsonAdapter(DownloadRemovedRequestPayload)".toString()
    
    override fun fromJson(reader: JsonReader): DownloadRemovedRequestPayload {
        reader.beginObject()
        var assetList: List<String>? = null
        var detailedList: List<AssetData>? = null
        var requestHeader: MutableMap<String, Any>? = null
        
        while (reader.hasNext()) {
            // Unknown keys return -1 and reach else. A present key with a JSON null value throws
            // instead of leaving the field at its default.
            when (reader.selectName(options)) {
                0 -> assetList = listOfStringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("assetList", DownloadRemovedRequestPayload.ASSETS_LIST_TAG, reader)
                1 -> detailedList = listOfAssetDataAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("detailedList", DownloadRemovedRequestPayload.DETAILED_ASSETS_LIST_TAG, reader)
                2 -> requestHeader = mutableMapOfStringAnyAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("request_header", "request_header", reader)
                else -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        
        // endObject must follow the loop to consume the closing brace and leave the reader
        // positioned after this object.
        reader.endObject()
        // A null local means the key never appeared, so the constructor default stays:
        // {"assets":["a"]} yields assetList [a] and an empty detailedList.
        return DownloadRemovedRequestPayload().apply {
            this.assetList = assetList ?: this.assetList
            this.detailedList = detailedList ?: this.detailedList
            this.request_header = requestHeader ?: this.request_header
        }
    }
    
    override fun toJson(writer: JsonWriter, value: DownloadRemovedRequestPayload?) {
        // A null value is refused; a caller that may pass null must wrap this adapter with
        // nullSafe.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name(DownloadRemovedRequestPayload.ASSETS_LIST_TAG)
        listOfStringAdapter.toJson(writer, value.assetList)
        writer.name(DownloadRemovedRequestPayload.DETAILED_ASSETS_LIST_TAG)
        listOfAssetDataAdapter.toJson(writer, value.detailedList)
        writer.name("request_header")
        mutableMapOfStringAnyAdapter.toJson(writer, value.request_header)
        writer.endObject()
    }
}
