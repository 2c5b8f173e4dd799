/*
 * Converts DownloadEndRequestPayload to and from a JSON object with the keys completion_list and
 * request_header. Reading walks the object once and matches each key by index against options. It
 * decodes the value with the list or map adapter, then copies whatever was found onto a payload
 * built by the no-argument constructor, so absent keys keep that object's defaults. Writing emits
 * both keys in a fixed order from the current field values.
 */
package com.briridor.virtuososdk.backplane.internal

import com.briridor.virtuososdk.backplane.data.DownloadEndData
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * JSON adapter for DownloadEndRequestPayload
 * Generated via Moshi codegen
 */
internal class DownloadEndRequestPayloadJsonAdapter(moshi: Moshi) : JsonAdapter<DownloadEndRequestPayload>() {
    
    @Volatile
    private var constructorRef: Constructor<DownloadEndRequestPayload>? = null

    /**
     * Key order here sets the indexes that the when branches in fromJson test: 0 is
     * completion_list and 1 is request_header, so reordering one without the other swaps the
     * fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "completion_list",
        "request_header"
    )
    
    /**
     * The third argument only names the property in Moshi's error messages; the type makes
     * completion_list a JSON array of DownloadEndData.
     */
    private val listOfDownloadEndDataAdapter: JsonAdapter<List<DownloadEndData>> = 
        moshi.adapter(
            Types.newParameterizedType(List::class.java, DownloadEndData::class.java),
            emptySet(),
            "compList"
        )
    
    private val mutableMapOfStringAnyAdapter: JsonAdapter<MutableMap<String, Any>> = 
        moshi.adapter(
            Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
            emptySet(),
            "request_header"
        )
    
    override fun toString() = "GeneratedJsonAdapter(DownloadEndRequestPayload)".toString()
    
    override fun fromJson(reader: JsonReader): DownloadEndRequestPayload {
        reader.beginObject()
        var compList: List<DownloadEndData>? = null
        var requestHeader: MutableMap<String, Any>? = null
        
        while (reader.hasNext()) {
            // A key not in options yields -1 and falls to else, where skipName and skipValue drop
            // it, so an extra key such as {"x":1} is ignored rather than failing.
            when (reader.selectName(options)) {
                // An explicit JSON null throws through Util.unexpectedNull instead of storing
                // null, because the property is non-null.
                0 -> compList = listOfDownloadEndDataAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("compList", "completion_list", reader)
                1 -> requestHeader = mutableMapOfStringAnyAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("request_header", "request_header", reader)
                else -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        
        reader.endObject()
        // A field is overwritten only when its key was read: for {"completion_list":[]} compList
        // becomes the empty list and request_header keeps the value the new object starts with.
        return DownloadEndRequestPayload().apply {
            this.compList = compList ?: this.compList
            this.request_header = requestHeader ?: this.request_header
        }
    }
    
    override fun toJson(writer: JsonWriter, value: DownloadEndRequestPayload?) {
        if (value == null) {
            // A null value is refused; a caller that may pass null must wrap this adapter with
            // nullSafe.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("completion_list")
        listOfDownloadEndDataAdapter.toJson(writer, value.compList)
        writer.name("request_header")
        mutableMapOfStringAnyAdapter.toJson(writer, value.request_header)
        writer.endObject()
    }
}
