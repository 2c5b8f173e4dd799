/*
 * Converts SyncRequestPayload to and from a JSON object with five keys: current_assets,
 * permitted_assets, push_registration, client_download_paused and request_header. fromJson reads
 * each recognised key with its typed adapter and skips the rest. It then creates
 * SyncRequestPayload with no arguments and overwrites only the properties whose keys were read, so
 * absent keys keep the instance's defaults. One list adapter serves both asset lists, and toJson
 * writes all five keys in a fixed order.
 */
package com.briridor.common.comms.data

import com.briridor.common.comms.PushRegistrationData
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class SyncRequestPayloadJsonAdapter(moshi: Moshi) : JsonAdapter<SyncRequestPayload>() {

    /**
     * The when branches use positions in this list, so branches 0 to 4 must keep this key order.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("current_assets", "permitted_assets", "push_registration", "client_download_paused","request_header")

    private val listOfStringAdapter: JsonAdapter<MutableList<String>>  = moshi.adapter(Types.newParameterizedType(MutableList::class.java, String::class.java), emptySet<Annotation>(), "curAssets")

    private val nullablePushRegistrationDataAdapter: JsonAdapter<PushRegistrationData?>  = moshi.adapter(PushRegistrationData::class.java, emptySet<Annotation>(), "pushReg")

    private val booleanAdapter: JsonAdapter<Boolean>  = moshi.adapter(Boolean::class.java, emptySet<Annotation>(), "dlPaused")

    private val mutableMapOfStringAnyAdapter: JsonAdapter<MutableMap<String, Any>> 
        = moshi.adapter(Types
            .newParameterizedType(MutableMap::class.java, String::class.java, Any::class.java), 
        emptySet<Annotation>(), "request_header")

    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("SyncRequestPayload").append(')')
    }
    
    override fun fromJson(reader: JsonReader): SyncRequestPayload {
        reader.beginObject()
        
        var curAssets: MutableList<String>? = null
        var permAssets:  MutableList<String>? = null
        var pushReg: PushRegistrationData? = null
        var dlPaused: Boolean? = null
        var request_header: MutableMap<String, Any>? = null
        // Marks only whether push_registration appeared. Its value may legitimately be null, so
        // null alone cannot tell an absent key from an explicit null.
        var `_mask`=0
        
        while(reader.hasNext()) {
            val selection = reader.selectName(options)
            if(selection != -1) {
                when(selection) {
                    0 -> {
                        // For these keys an explicit null throws at once, but a missing key is
                        // allowed.
                        curAssets = listOfStringAdapter.fromJson(reader) 
                        if (curAssets == null) {
                            throw Util.unexpectedNull("curAssets", "current_assets", reader)
                        }
                    }	
                    1 -> {
                        permAssets = listOfStringAdapter.fromJson(reader) 
                        if (permAssets == null) {
                            throw Util.unexpectedNull("permAssets", "permitted_assets", reader)
                        }
                    }	
                    2 -> {
                        pushReg = nullablePushRegistrationDataAdapter.fromJson(reader)
                        // Inverting 0 gives -1, so any appearance of push_registration makes the
                        // mask non-zero.
                        `_mask` = `_mask` or 0x0.inv()
                    }
                    3 -> {
                        dlPaused = booleanAdapter.fromJson(reader) 
                        if (dlPaused == null) {
                            throw Util.unexpectedNull("dlPaused", "client_download_paused", reader)
                        }
                    }
                    4 -> {
                        request_header = mutableMapOfStringAnyAdapter.fromJson(reader)
                        if (request_header == null) {
                            throw Util.unexpectedNull("request_header", "request_header", reader)
                        }
                    }
                }
            } else {
                // Unknown keys are consumed with their values, so reading continues at the next
                // key. A repeated known key overwrites the earlier value.
                reader.skipName()
                reader.skipValue()
            }
        }
        
        reader.endObject()
        
        // Each property falls back to the new instance's own value through the elvis, so a key
        // that was never read leaves its default.
        var result = SyncRequestPayload().apply {
            this.curAssets = curAssets ?: this.curAssets
            this.permAssets = permAssets ?: this.permAssets
            // Example: push_registration set to null makes pushReg null, while leaving the key out
            // keeps the instance's own pushReg.
            if(`_mask` != 0) {
                this.pushReg = pushReg
            }
            this.dlPaused = dlPaused ?: this.dlPaused
            this.request_header = request_header ?: this.request_header
        }
        
        return result
    }

    override fun toJson(writer: JsonWriter, value: SyncRequestPayload?) {
        // Null is rejected before beginObject, so nothing is written to the writer.
        if(value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        
        writer.beginObject()
        
        writer.name("current_assets")        
        listOfStringAdapter.toJson(writer, value.curAssets)

        writer.name("permitted_assets")        
        listOfStringAdapter.toJson(writer, value.permAssets)

        writer.name("push_registration")        
        nullablePushRegistrationDataAdapter.toJson(writer, value.pushReg)

        writer.name("client_download_paused")        
        booleanAdapter.toJson(writer, value.dlPaused)

        writer.name("request_header")        
        mutableMapOfStringAnyAdapter.toJson(writer, value.request_header)

        writer.endObject()
        
    }
}
