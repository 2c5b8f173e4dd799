/*
 * Maps Slide to and from a JSON object whose only known key, carouselName, holds a list of
 * objects, and skips any other key. Each element is decoded as a Map<String, Any>, so nested
 * values come back as Moshi's generic maps, lists, strings, doubles and booleans.
 */
package com.mirivan.api.model.paywall

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class SlideJsonAdapter(moshi: Moshi) : JsonAdapter<Slide>() {
  private val options: JsonReader.Options = JsonReader.Options.of(
    "carouselName"
  )

  private val slidesAdapter: JsonAdapter<List<Map<String, Any>>?> = moshi.adapter(Types.newParameterizedType(
      List::class.java,
      Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)), emptySet(),
      "slides")


  override fun fromJson(reader: JsonReader): Slide {
    var slides: List<Map<String, Any>>? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> slides = slidesAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // No key is required: if carouselName is absent or null, slides stays null.
    return Slide(
      slides = slides,
    )
  }

  /**
   * A null Slide is rejected; wrap the adapter with nullSafe to write one.
   */
  override fun toJson(writer: JsonWriter, value_: Slide?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("carouselName")
    slidesAdapter.toJson(writer, value_.slides)

    writer.endObject()
  }

  override fun toString(): String = buildString(27) {
    append("GeneratedJsonAdapter(Slide)")
  }
}
