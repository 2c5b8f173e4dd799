package com.mirivan.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Types

/**
 * Reads a JSON array into a collection of elements: kind 0 makes a list, 1 a set that keeps
 * order.
 */
open class CollectionAdapter<C : Collection<T>, T>(private val elementAdapter: JsonAdapter<T>, private val kind: Int) :
    JsonAdapter<C>() {
    @Suppress("UNCHECKED_CAST")
    override fun fromJson(reader: JsonReader): C {
        val result: MutableCollection<T> = if (kind == 1) LinkedHashSet() else ArrayList()
        reader.beginArray()
        while (reader.hasNext()) result.add(elementAdapter.fromJson(reader) as T)
        reader.endArray()
        return result as C
    }

    override fun toJson(writer: JsonWriter, value: C?) {
        writer.beginArray()
        value?.forEach { elementAdapter.toJson(writer, it) }
        writer.endArray()
    }
}

internal object Adapters {
    /** Values declared as a plain Collection are read as lists. */
    val factory = JsonAdapter.Factory { type, annotations, moshi ->
        if (annotations.isEmpty() && Types.getRawType(type) == Collection::class.java) {
            CollectionJsonAdapter(moshi.adapter(Types.collectionElementType(type, Collection::class.java))).nullSafe()
        } else {
            null
        }
    }
}
