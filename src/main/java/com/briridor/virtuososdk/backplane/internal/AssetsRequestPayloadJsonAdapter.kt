/*
 * Converts AssetsRequestPayload to and from JSON, where completion_list carries a list of
 * AssetData and request_header carries a string-keyed map. fromJson starts from a payload built
 * with default values and replaces only the fields whose keys were present, so both keys are
 * optional on read, though an explicit null still fails. toJson writes both keys every time.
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

internal class AssetsRequestPayloadJsonAdapter(moshi: Moshi) : JsonAdapter<AssetsRequestPayload>() {
    private val options: JsonReader.Options = JsonReader.Options.of("completion_list", "request_header")
    /**
     * Types.newParameterizedType builds the List<AssetData> type at runtime, because a class
     * literal alone cannot carry the element type.
     */
    private val listOfAssetDataAdapter: JsonAdapter<List<AssetData>> = moshi.adapter(Types.newParameterizedType(List::class.java, AssetData::class.java), emptySet(), "completionList")
    /**
     * Map values are typed Any, so Moshi decodes them into its standard JSON shapes: maps, lists,
     * strings, doubles and booleans.
     */
    private val mutableMapOfStringAnyAdapter: JsonAdapter<MutableMap<String, Any>> = moshi.adapter(Types.newParameterizedType(MutableMap::class.java, String::class.java, Any::class.java), emptySet(), "request_header")

    @Volatile
    private var constructorRef: Constructor<AssetsRequestPayload>? = null
    override fun fromJson(reader: JsonReader): AssetsRequestPayload {
        var completionList: List<AssetData>? = null
        var request_header: MutableMap<String, Any>? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> completionList = listOfAssetDataAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("completionList", "completion_list", reader)
                1 -> request_header = mutableMapOfStringAnyAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("request_header", "request_header", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // Building with defaults first and then falling back to the existing value keeps the empty
        // default list when the key was absent; for {} the result has an empty completionList and
        // request_header as the object initialised it.
        val payload = AssetsRequestPayload()
        payload.completionList = completionList ?: payload.completionList
        payload.request_header = request_header ?: payload.request_header

        return payload
    }

    /**
     * Unlike fromJson, this writes both keys regardless of content, so an empty completionList is
     * still sent as an empty array.
     */
    override fun toJson(writer: JsonWriter, value_: AssetsRequestPayload?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("completion_list")
        listOfAssetDataAdapter.toJson(writer, value_.completionList)

        writer.name("request_header")
        mutableMapOfStringAnyAdapter.toJson(writer, value_.request_header)

        writer.endObject()
    }

    override fun toString(): String = buildString(42) {
        append("GeneratedJsonAdapter(").append("AssetsRequestPayload").append(')')
    }
}
