/*
 * Converts StatsPayload to and from a JSON object with the keys stat and request_header. fromJson
 * reads stat as a nullable Int and request_header as a String-to-Any map, and ignores other keys.
 * It then constructs the payload from stat alone, using the plain constructor when stat was
 * present and a defaults constructor looked up by reflection otherwise. request_header is not a
 * constructor argument, so it is assigned afterwards. toJson writes both keys in order.
 */
package com.briridor.common.comms.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class StatsPayloadJsonAdapter (moshi: Moshi) : JsonAdapter<StatsPayload>() {

    private val options: JsonReader.Options =
        JsonReader.Options.of("stat", "request_header")

    private val nullableIntAdapter: JsonAdapter<Int?> =
        moshi.adapter(Int::class.javaObjectType, emptySet<Annotation>(), "stat")
        
    private val mutableMapOfStringAnyAdapter: JsonAdapter<MutableMap<String, Any>> 
    = moshi.adapter(Types
        .newParameterizedType(MutableMap::class.java, String::class.java, Any::class.java), 
        emptySet<Annotation>(), "request_header")
        
    /**
     * Holds the defaults constructor after the first lookup, so later calls skip the reflection.
     */
    @Volatile
    private var constructorRef: Constructor<StatsPayload>? = null

    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("StatsPayload").append(')')
    }

    override fun fromJson(reader: JsonReader): StatsPayload {
        reader.beginObject()
        var stat: Int? = null
        var requestHeader: MutableMap<String, Any>? = null

        // Bit 0 stays set until stat appears. A set bit makes the defaults constructor use the
        // declared default for stat.
        var `_mask`=-1
        var `_result`: StatsPayload?
        while(reader.hasNext()) {
            val selection = reader.selectName(options)
            if(selection != -1) {
                when(selection) {
                    0 -> {
                        stat = nullableIntAdapter.fromJson(reader)
                        `_mask` = `_mask` and 0x1.inv()
                    }	

                    1 -> {
                        requestHeader = mutableMapOfStringAnyAdapter.fromJson(reader)
                        // An explicit null fails at once. An absent request_header is allowed and
                        // leaves the instance's own value in place.
                        if (requestHeader == null) {
                            throw Util.unexpectedNull("request_header", "request_header", reader)
                        }
                    }
                }
            } else {
                reader.skipName()
                reader.skipValue()
            }
        }
        reader.endObject()
        // Example: after stat is read, -1 and not 1 is 0xFFFFFFFE, which selects
        // StatsPayload(stat). Otherwise the mask stays -1.
        if(`_mask` == 0xfffffffe.toInt()) {
            `_result` = StatsPayload(
                stat				
            ).apply {
                // Assigned after construction because it is not a constructor parameter. A missing
                // key keeps whatever the constructor set.
                this.request_header = requestHeader ?: this.request_header
            }
        } else {
            // Reflectively invoke the synthetic defaults constructor.
            var localConstructor: Constructor<StatsPayload>? = constructorRef
            if(localConstructor == null) {
                // The parameter types are the boxed stat, the Int mask and the marker, matching
                // the three arguments passed to newInstance.
                localConstructor = StatsPayload::
                class.java.getDeclaredConstructor(Int::class.javaObjectType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                constructorRef = localConstructor
            }	
            `_result` = localConstructor.newInstance(
                stat,					
                `_mask`,					
                null
            ).apply {
                this.request_header = requestHeader ?: this.request_header
            }
        }
        return `_result`
    }

    override fun toJson(writer: JsonWriter, value: StatsPayload?) {
        if(value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        
        writer.beginObject()
        
        writer.name("stat")                
        nullableIntAdapter.toJson(writer, value.stat)

        writer.name("request_header")        
        mutableMapOfStringAnyAdapter.toJson(writer, value.request_header)
        
        writer.endObject()
    }
}
