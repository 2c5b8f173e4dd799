/*
 * Converts ServerErrorPayload to and from a JSON object whose keys timestamp, response_code,
 * response_string and status_code map to the properties timestamp, code, message and status.
 * fromJson reads each key with its typed adapter and records in a bit mask whether status_code was
 * seen. After the object closes, it builds the payload with the plain constructor or with a cached
 * defaults constructor that it finds by reflection. toJson writes the four keys in a fixed order.
 */
package com.briridor.common.comms.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ServerErrorPayloadJsonAdapter (moshi: Moshi) : JsonAdapter<ServerErrorPayload>() {

    /**
     * selectName returns a key's position in this list, so branches 0 to 3 in fromJson must follow
     * this key order.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("timestamp", "response_code", "response_string", "status_code")
    
    private val longAdapter: JsonAdapter<Long> 
        = moshi.adapter(Long::class.java, emptySet(), "timestamp")
    private val intAdapter: JsonAdapter<Int> 
        = moshi.adapter(Int::class.java, emptySet(), "code")
    private val stringAdapter: JsonAdapter<String> 
        = moshi.adapter(String::class.java, emptySet(), "message")
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "status")
        
    /**
     * Caches the constructor lookup. Concurrent first calls may each look it up, and the last
     * write is kept.
     */
    @Volatile
    private var constructorRef: Constructor<ServerErrorPayload>? = null

    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("ServerErrorPayload").append(')')
    }

    override fun fromJson(reader: JsonReader): ServerErrorPayload {
        reader.beginObject()
        var timestamp: Long? = null
        var code: Int? = null
        var message: String? = null
        var status: Int? = null

        // Starts with every bit set. Bit 3 (value 8) is cleared when status_code appears, and a
        // set bit makes the defaults constructor use the declared default for status.
        var `_mask`=-1
        var `_result`: ServerErrorPayload?
        while(reader.hasNext()) {
            val selection = reader.selectName(options)
            if(selection != -1) {
                when(selection) {
                    0 -> {
                        // An explicit null for a required key fails here. A key that never appears
                        // fails later, with missingProperty, after the object ends.
                        timestamp = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timestamp", "timestamp", reader)
                    }
                    1 -> {
                        code = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("code", "response_code", reader)
                    }
                    2 -> {
                        message = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("message", "response_string", reader)
                    }
                    3 -> {
                        status = nullableIntAdapter.fromJson(reader)
                        // Clearing the bit even when the value is null keeps an explicit null
                        // instead of replacing it with the default.
                        `_mask` = `_mask` and 0x8.inv()
                    }	
                }
            } else {
                reader.skipName()
			    reader.skipValue()
            }
        }
        reader.endObject()
        // Example: with status_code present, -1 and not 8 gives 0xFFFFFFF7, so the plain
        // constructor is used. With it absent, the mask stays -1 and the defaults constructor
        // runs.
        if(`_mask` == 0xfffffff7.toInt()) {
            `_result` = ServerErrorPayload(
                timestamp ?: throw Util.missingProperty("timestamp", "timestamp", reader),
                code ?: throw Util.missingProperty("code", "response_code", reader),
                message ?: throw Util.missingProperty("message", "response_string", reader),
                status				
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor.
                    var localConstructor: Constructor<ServerErrorPayload>? = constructorRef
                    if(localConstructor == null) {
                // The parameters are the four properties, then the Int mask, then the marker, for
                // which newInstance passes null.
                localConstructor = ServerErrorPayload::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType, Int::class.javaPrimitiveType, String::class.java, Int::class.javaObjectType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                        constructorRef = localConstructor
                    }	
                    `_result` = localConstructor.newInstance(
                    timestamp ?: throw Util.missingProperty("timestamp", "timestamp", reader),
                    code ?: throw Util.missingProperty("code", "response_code", reader),
                    message ?: throw Util.missingProperty("message", "response_string", reader),
                    status,					
                    `_mask`,					
                    null
                )
        }
        return `_result`
    }

    override fun toJson(writer: JsonWriter, value: ServerErrorPayload?) {
        
        // Null is rejected before beginObject, so the writer is left unchanged.
        if(value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        
		writer.beginObject()
		
        writer.name("timestamp")        
        longAdapter.toJson(writer, value.timestamp)

        writer.name("response_code")
        intAdapter.toJson(writer, value.code)

        writer.name("response_string")        
        stringAdapter.toJson(writer, value.message)

        writer.name("status_code")                
        nullableIntAdapter.toJson(writer, value.status)

		writer.endObject()
    }
}
