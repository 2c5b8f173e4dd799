/*
 * A Moshi adapter that reads a JSON array one element at a time. A bad element is dropped and
 * logged, and the rest of the list is still decoded. Its nested factory returns this adapter only
 * for unannotated List types whose element type equals Paywall2. For every other type it returns
 * null, so Moshi asks its other adapters.
 */
package com.mirivan.internal

import com.mirivan.api.model.Paywall2
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.lang.reflect.Type

/**
 * Moshi list adapter that skips malformed elements (with a warning)
 * instead of failing the whole list. Its factory applies it to
 * unannotated lists of [Paywall2].
 */
internal class ElementListAdapter(private val elementAdapter: JsonAdapter<Any?>) :
    JsonAdapter<Any?>() {

    override fun fromJson(reader: JsonReader): Any {
        val result = mutableListOf<Any?>()
        reader.beginArray()
        while (reader.hasNext()) {
            try {
                // Parsing goes through a peeked copy, so a failure leaves the main reader at the
                // start of the element. The skipValue below then moves past exactly one element
                // whether parsing worked or not. For example, [a, bad, c] yields [a, c].
                val peekReader = reader.peekJson()
                val element = elementAdapter.fromJson(peekReader)
                result.add(element)
            } catch (e: JsonDataException) {
                // Only JsonDataException is caught here. Other exceptions, such as malformed JSON,
                // still stop the whole list.
                NamiLog.instance.warn("Skipping bad element in list: $e")
            }
            reader.skipValue()
        }
        reader.endArray()
        return result
    }

    override fun toJson(writer: JsonWriter, value: Any?) {
        // A null list writes no JSON tokens at all and only logs a warning.
        val list = value as List<*>?
        if (list != null) {
            writer.beginArray()
            for (item in list) {
                elementAdapter.toJson(writer, item)
            }
            writer.endArray()
        } else {
            NamiLog.instance.warn("List is null, skipping serialization")
        }
    }

    @Suppress("UNCHECKED_CAST")
    object ElementListAdapterFactory : JsonAdapter.Factory {
        override fun create(
            type: Type,
            annotations: Set<Annotation>,
            moshi: Moshi
        ): JsonAdapter<*>? {
            if (annotations.isEmpty() && Types.getRawType(type) == List::class.java) {
                val elementType = Types.collectionElementType(type, List::class.java)

                // The element type is compared by equality, so only lists whose element type is
                // exactly Paywall2 get the lenient adapter.
                return if (elementType == com.mirivan.api.model.Paywall2::class.java) {
                    val elementAdapter = moshi.adapter<Any?>(elementType)
                    return ElementListAdapter(elementAdapter)
                } else {
                    null
                }
            }

            return null
        }
    }
}
