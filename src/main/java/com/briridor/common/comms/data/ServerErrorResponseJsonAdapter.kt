/*
 * Reads and writes ServerErrorResponse as a JSON object whose only recognised key is
 * response_header, and hands the nested object to the payload adapter obtained from Moshi.
 * fromJson creates a fresh ServerErrorResponse and copies the payload in only when the key was
 * present.
 */
package com.briridor.common.comms.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ServerErrorResponseJsonAdapter(moshi: Moshi) : JsonAdapter<ServerErrorResponse>() {

    private val options: JsonReader.Options =
        JsonReader.Options.of("response_header")

    private val nullableServerErrorPayloadAdapter: JsonAdapter<ServerErrorPayload?> 
        = moshi.adapter(ServerErrorPayload::class.java, emptySet<Annotation>(), "responseData")
        
    override fun toString(): String = buildString(41) {
            append("GeneratedJsonAdapter(").append("ServerErrorResponse").append(')') 
        }

    override fun fromJson(reader: JsonReader): ServerErrorResponse {
        reader.beginObject()
        // Bit 0 records whether response_header appeared at all, which is separate from whether
        // its value was null.
        var `_mask` : Int = 0
        var responseData: ServerErrorPayload? = null
        while(reader.hasNext()) {
            val selection : Int = reader.selectName(options)
            if(selection != -1) {
                when(selection) {
                    0 -> {
                        `_mask` = (`_mask` or 0x1)
                        responseData = nullableServerErrorPayloadAdapter.fromJson(reader)
                    }	
                }
            } else {
                // Unknown keys are consumed together with their values and ignored.
                reader.skipName()
			    reader.skipValue()
            }
	    }
        reader.endObject()
		// When the key is absent, the instance keeps its own initial responseData. When the key is
		// present, even an explicit null is assigned.
		val _result : ServerErrorResponse = ServerErrorResponse()
        if(`_mask` != 0) {		
                    _result.responseData = responseData
        }		
        return _result
    }

    override fun toJson(writer: JsonWriter, value: ServerErrorResponse?) {
                            
        if(value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
		writer.beginObject()
        // The key is written every time, and responseData is passed on even when it is null.
        writer.name("response_header")
        nullableServerErrorPayloadAdapter.toJson(writer, value.responseData)
		writer.endObject()
    }
}
