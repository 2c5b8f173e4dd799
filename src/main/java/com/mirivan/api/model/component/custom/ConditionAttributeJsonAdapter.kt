/*
 * Converts ConditionAttribute to and from a JSON object with the keys assertions, orAssertions and
 * attributes. fromJson gathers each known key into a local, skips unknown keys, and builds the
 * object once the closing brace is read, so absent keys stay null and a repeated key keeps its
 * last value. toJson writes all three keys every time, including nulls.
 */
package com.mirivan.api.model.component.custom

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class ConditionAttributeJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ConditionAttribute>() {
  private val options: JsonReader.Options = JsonReader.Options.of("assertions", "orAssertions", "attributes")

  /**
   * One list adapter decodes both assertion lists, and each element goes through the adapter moshi
   * supplies for Assertion.
   */
  private val assertionsAdapter = moshi.adapter<List<Assertion>?>(
      Types.newParameterizedType(List::class.java, Assertion::class.java), emptySet(), "assertions")

  /**
   * Attribute values are untyped, so nested JSON arrives as lists and maps.
   */
  private val attributesAdapter = moshi.adapter<Map<String, Any>?>(
      Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java), emptySet(),
      "attributes")

  override fun fromJson(reader: JsonReader): ConditionAttribute {
    var assertions: List<Assertion>? = null
    var orAssertions: List<Assertion>? = null
    var attributes: Map<String, Any>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          assertions = assertionsAdapter.fromJson(reader)
        }
        1 -> {
          // The JSON key orAssertions feeds the constructor parameter orAssertion, and the names
          // differ by the trailing s.
          orAssertions = assertionsAdapter.fromJson(reader)
        }
        2 -> {
          attributes = attributesAdapter.fromJson(reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return ConditionAttribute(
        assertions = assertions,
        orAssertion = orAssertions,
        attributes = attributes
    )
  }

  override fun toJson(writer: JsonWriter, value_: ConditionAttribute?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("assertions")
    assertionsAdapter.toJson(writer, value_.assertions)
    writer.name("orAssertions")
    assertionsAdapter.toJson(writer, value_.orAssertion)
    writer.name("attributes")
    attributesAdapter.toJson(writer, value_.attributes)
    writer.endObject()
  }

  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("ConditionAttribute").append(')')
    }
}
